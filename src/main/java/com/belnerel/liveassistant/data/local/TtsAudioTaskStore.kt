/*
 * Persists the full list of TTS audio tasks as one JSON array in a Preferences DataStore and
 * exposes it as a flow of parsed tasks. saveTasks overwrites the stored list with exactly what it
 * is given, so callers pass the complete list. The config-scoped helpers parse the current list,
 * rewrite or filter it and write it back inside one edit, so each is an atomic read-modify-write.
 * Parsing is tolerant: unknown enum names fall back to defaults and tasks missing an id or text
 * are dropped.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.model.ApiUsageMode
import com.belnerel.liveassistant.domain.model.FormalAudioAssetStatus
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * A separate DataStore file from the speech pack store, with its own single delegate as the
 * DataStore library allows only one instance per file in a process.
 */
private val Context.ttsAudioTaskDataStore: DataStore<Preferences> by preferencesDataStore(name = "tts_audio_task_store")

class TtsAudioTaskStore(
    private val context: Context
) {
    private object Keys {
        val TASKS_JSON = stringPreferencesKey("tts_audio_tasks_json")
    }

    // Emits again after every committed edit; an absent key parses to an empty list.
    val tasksFlow: Flow<List<TtsAudioTask>> = context.ttsAudioTaskDataStore.data.map { preferences ->
        val rawJson = preferences[Keys.TASKS_JSON].orEmpty()
        parseTasks(rawJson)
    }

    // Replaces the stored list wholesale with no merge, dedup or size cap.
    suspend fun saveTasks(tasks: List<TtsAudioTask>) {
        context.ttsAudioTaskDataStore.edit { preferences ->
            preferences[Keys.TASKS_JSON] = tasks.toJsonText()
        }
    }

    // Removing the key makes tasksFlow emit an empty list.
    suspend fun clearTasks() {
        context.ttsAudioTaskDataStore.edit { preferences ->
            preferences.remove(Keys.TASKS_JSON)
        }
    }

    // Moves tasks to the new config keeping their ids and itemIds; returns how many tasks had the
    // old config id.
    suspend fun migrateConfigId(oldConfigId: String, newConfigId: String): Int =
        rewriteConfigId(oldConfigId, newConfigId, copy = false)

    // Copies keep the source tasks. Each copy gets an id from taskIdMap or a random UUID, and its
    // itemId is remapped through itemIdMap or kept when the map has no entry.
    suspend fun copyByConfigId(
        sourceConfigId: String,
        targetConfigId: String,
        itemIdMap: Map<String, String> = emptyMap(),
        taskIdMap: Map<String, String> = emptyMap()
    ): Int = rewriteConfigId(sourceConfigId, targetConfigId, copy = true, itemIdMap, taskIdMap)

    // Returns the number of tasks removed, computed inside the edit block and read after edit
    // returns.
    suspend fun deleteByConfigId(configId: String): Int {
        var deletedCount = 0
        context.ttsAudioTaskDataStore.edit { preferences ->
            val current = parseTasks(preferences[Keys.TASKS_JSON].orEmpty())
            val next = current.filterNot { it.configId == configId }
            deletedCount = current.size - next.size
            preferences[Keys.TASKS_JSON] = next.toJsonText()
        }
        return deletedCount
    }

    // Three paths: a move with no source tasks writes nothing; a copy, or a move into a config
    // without tasks, rewrites the source tasks and replaces the target's tasks; a move into a
    // config that already has tasks merges by id and rejects conflicts.
    private suspend fun rewriteConfigId(
        oldConfigId: String,
        newConfigId: String,
        copy: Boolean,
        itemIdMap: Map<String, String> = emptyMap(),
        taskIdMap: Map<String, String> = emptyMap()
    ): Int {
        var affectedCount = 0
        context.ttsAudioTaskDataStore.edit { preferences ->
            val current = parseTasks(preferences[Keys.TASKS_JSON].orEmpty())
            val oldTasks = current.filter { it.configId == oldConfigId }
            // Counted before any branch, so the result is the source size even when nothing is
            // written, and a move with no source tasks returns 0.
            affectedCount = oldTasks.size
            val existingNewTasks = current.filter { it.configId == newConfigId }
            // Copy mode always writes, even with no source tasks, in which case the target
            // config's tasks are removed.
            if (copy || oldTasks.isNotEmpty()) {
                if (copy || existingNewTasks.isEmpty()) {
                    // Target tasks are replaced; source tasks are kept only when copying.
                    val copiedTasks = oldTasks.map { task ->
                        task.copy(
                            id = if (copy) taskIdMap[task.id] ?: UUID.randomUUID().toString() else task.id,
                            configId = newConfigId,
                            itemId = if (copy) itemIdMap[task.itemId] ?: task.itemId else task.itemId,
                            updatedAt = System.currentTimeMillis()
                        )
                    }
                    // Rewritten tasks go to the head. The filter drops the target config's tasks
                    // always and the source config's tasks only when moving. Example: config A
                    // holds t1, B holds t2, C holds t3; copying A to B stores [t1', t1, t3], and
                    // moving A to an empty B stores [t1 under B, t3].
                    val merged = (
                        copiedTasks +
                            current.filter { it.configId != newConfigId && (copy || it.configId != oldConfigId) }
                        )
                    preferences[Keys.TASKS_JSON] = merged.toJsonText()
                } else {
                    // Migrating into a target that already has tasks: same ids must match exactly.
                    val newById = existingNewTasks.associateBy { it.id }
                    // A conflict is a task id present in both configs whose target copy differs
                    // from the source task once configId is rewritten; identical duplicates pass
                    // and the target's copy is kept.
                    val conflicting = oldTasks.firstOrNull { task ->
                        newById[task.id]?.let { it != task.copy(configId = newConfigId) } == true
                    }
                    if (conflicting != null) {
                        // Throwing inside the edit transform leaves the stored list unchanged and
                        // makes edit rethrow to the caller.
                        throw IllegalStateException("TTS task migration conflict for ${conflicting.id}")
                    }
                    // Only source tasks whose ids are missing from the target move over, with
                    // configId changed and updatedAt left as stored.
                    val missingMigrated = oldTasks
                        .filterNot { newById.containsKey(it.id) }
                        .map { it.copy(configId = newConfigId) }
                    // Order is target tasks first, then newly moved tasks, then tasks of all other
                    // configs.
                    val merged = (
                        existingNewTasks +
                            missingMigrated +
                            current.filterNot { it.configId == oldConfigId || it.configId == newConfigId }
                        )
                    preferences[Keys.TASKS_JSON] = merged.toJsonText()
                }
            }
        }
        return affectedCount
    }

    // Writes every task field under the key names that parseTasks reads; a new TtsAudioTask field
    // must be added to both or it is dropped on the next write.
    private fun List<TtsAudioTask>.toJsonText(): String {
        val array = JSONArray()
        forEach { task ->
            array.put(
                JSONObject().apply {
                    put("id", task.id)
                    put("configId", task.configId)
                    put("configName", task.configName)
                    put("itemId", task.itemId)
                    put("moduleKey", task.moduleKey)
                    put("moduleTitle", task.moduleTitle)
                    put("itemIndex", task.itemIndex)
                    put("text", task.text)
                    put("fileName", task.fileName)
                    put("filePath", task.filePath)
                    put("audioAssetId", task.audioAssetId)
                    put("textFingerprint", task.textFingerprint)
                    put("audioUrl", task.audioUrl)
                    put("fileSize", task.fileSize)
                    put("mimeType", task.mimeType)
                    put("downloadedAt", task.downloadedAt)
                    put("playbackVerifiedAt", task.playbackVerifiedAt)
                    // Enum fields are stored by name; parseTasks maps unknown names to fixed
                    // defaults.
                    put("formalAssetStatus", task.formalAssetStatus.name)
                    put("validationBatch", task.validationBatch)
                    put("generationAttempts", task.generationAttempts)
                    put("apiMode", task.apiMode.name)
                    put("ttsProvider", task.ttsProvider)
                    put("voiceId", task.voiceId)
                    put("speaker", task.speaker)
                    put("voiceConfigHash", task.voiceConfigHash)
                    put("voiceName", task.voiceName)
                    put("speed", task.speed)
                    put("volume", task.volume)
                    put("pitch", task.pitch)
                    put("audioFormat", task.audioFormat)
                    put("sampleRate", task.sampleRate)
                    put("status", task.status.name)
                    put("errorMessage", task.errorMessage)
                    put("createdAt", task.createdAt)
                    put("updatedAt", task.updatedAt)
                }
            )
        }
        return array.toString()
    }

    // A blank string or any exception while parsing, such as malformed JSON, yields an empty list;
    // entries that are not JSON objects are skipped.
    private fun parseTasks(rawJson: String): List<TtsAudioTask> {
        if (rawJson.isBlank()) return emptyList()
        return try {
            val array = JSONArray(rawJson)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    add(
                        TtsAudioTask(
                            id = item.optString("id"),
                            configId = item.optString("configId"),
                            configName = item.optString("configName"),
                            itemId = item.optString("itemId"),
                            moduleKey = item.optString("moduleKey"),
                            moduleTitle = item.optString("moduleTitle"),
                            itemIndex = item.optInt("itemIndex"),
                            text = item.optString("text"),
                            fileName = item.optString("fileName"),
                            filePath = item.optString("filePath"),
                            audioAssetId = item.optString("audioAssetId"),
                            textFingerprint = item.optString("textFingerprint"),
                            audioUrl = item.optString("audioUrl"),
                            fileSize = item.optLong("fileSize", 0L),
                            mimeType = item.optString("mimeType"),
                            downloadedAt = item.optLong("downloadedAt", 0L),
                            playbackVerifiedAt = item.optLong("playbackVerifiedAt", 0L),
                            formalAssetStatus = parseFormalAssetStatus(item.optString("formalAssetStatus")),
                            validationBatch = item.optString("validationBatch"),
                            generationAttempts = item.optInt("generationAttempts", 0),
                            apiMode = parseApiMode(item.optString("apiMode")),
                            ttsProvider = item.optString("ttsProvider"),
                            voiceId = item.optString("voiceId"),
                            speaker = item.optString("speaker"),
                            voiceConfigHash = item.optString("voiceConfigHash"),
                            voiceName = item.optString("voiceName"),
                            speed = item.optString("speed", "1.0"),
                            volume = item.optString("volume", "1.0"),
                            pitch = item.optString("pitch", "1.0"),
                            audioFormat = item.optString("audioFormat", "mp3"),
                            sampleRate = item.optString("sampleRate", "24000"),
                            status = parseStatus(item.optString("status")),
                            errorMessage = item.optString("errorMessage"),
                            createdAt = item.optLong("createdAt"),
                            updatedAt = item.optLong("updatedAt")
                        )
                    )
                }
            }.filter { it.id.isNotBlank() && it.text.isNotBlank() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // valueOf throws IllegalArgumentException for an unknown or empty name, and the catch maps
    // that to WAITING.
    private fun parseStatus(value: String): TtsAudioStatus {
        return try {
            TtsAudioStatus.valueOf(value)
        } catch (e: Exception) {
            TtsAudioStatus.WAITING
        }
    }

    // Unknown or empty API mode names fall back to PLATFORM_MANAGED through the same catch.
    private fun parseApiMode(value: String): ApiUsageMode {
        return try {
            ApiUsageMode.valueOf(value)
        } catch (e: Exception) {
            ApiUsageMode.PLATFORM_MANAGED
        }
    }

    // Looks the name up in entries instead of using valueOf, so an unknown name gives NONE without
    // an exception.
    private fun parseFormalAssetStatus(value: String): FormalAudioAssetStatus {
        return FormalAudioAssetStatus.entries.firstOrNull { it.name == value }
            ?: FormalAudioAssetStatus.NONE
    }
}
