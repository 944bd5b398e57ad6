/*
 * Keeps live comment reply tasks as one JSON array string in a Preferences DataStore and exposes
 * them as an observable list. Each write runs inside a single edit transaction: it decodes the
 * stored array, changes the list and encodes the whole list back. toJsonText and parseTasks must
 * therefore use the same field names. An absent or unparsable stored value reads as an empty list.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class LiveCommentReplyTaskStore(private val context: Context) {

    /**
     * Each DataStore emission decodes the full JSON again, so collectors always receive a complete
     * fresh list.
     */
    val tasksFlow: Flow<List<LiveCommentReplyTask>> = context.liveCommentReplyTaskDataStore.data.map { preferences ->
        parseTasks(preferences[Keys.TASKS_JSON])
    }

    /**
     * distinctBy keeps the first occurrence, so a task with an existing id replaces the stored
     * copy and moves to the front. With 300 stored tasks and a new id, the last (oldest) entry is
     * dropped.
     */
    suspend fun appendTask(task: LiveCommentReplyTask) {
        context.liveCommentReplyTaskDataStore.edit { preferences ->
            val oldTasks = parseTasks(preferences[Keys.TASKS_JSON])
            // Newest first, one entry per id, at most 300 entries kept.
            val merged = (listOf(task) + oldTasks)
                .distinctBy { it.id }
                .take(300)
            preferences[Keys.TASKS_JSON] = toJsonText(merged)
        }
    }

    /**
     * The matching task keeps its position and gets updatedAt set to the current time, overriding
     * the value passed in. If no stored id matches, the list is written back unchanged.
     */
    suspend fun updateTask(task: LiveCommentReplyTask) {
        context.liveCommentReplyTaskDataStore.edit { preferences ->
            val oldTasks = parseTasks(preferences[Keys.TASKS_JSON])
            preferences[Keys.TASKS_JSON] = toJsonText(
                oldTasks.map {
                    if (it.id == task.id) {
                        task.copy(updatedAt = System.currentTimeMillis())
                    } else {
                        it
                    }
                },
            )
        }
    }

    /**
     * With the default blank configId, all tasks are removed. Otherwise only tasks whose configId
     * matches exactly are removed.
     */
    suspend fun clearTasks(configId: String = "") {
        context.liveCommentReplyTaskDataStore.edit { preferences ->
            val oldTasks = parseTasks(preferences[Keys.TASKS_JSON])
            preferences[Keys.TASKS_JSON] = toJsonText(
                if (configId.isBlank()) {
                    emptyList()
                } else {
                    oldTasks.filterNot { it.configId == configId }
                },
            )
        }
    }

    /**
     * The status is stored as its enum name, and customTerms is stored as a nested array, matching
     * what parseTasks reads.
     */
    private fun toJsonText(tasks: List<LiveCommentReplyTask>): String {
        val array = JSONArray()
        tasks.forEach { task ->
            array.put(
                JSONObject()
                    .put("id", task.id)
                    .put("configId", task.configId)
                    .put("viewerName", task.viewerName)
                    .put("content", task.content)
                    .put("routeText", task.routeText)
                    .put("status", task.status.name)
                    .put("directTtsText", task.directTtsText)
                    .put("aiPrompt", task.aiPrompt)
                    .put("finalModelText", task.finalModelText)
                    .put("ttsAudioTaskId", task.ttsAudioTaskId)
                    .put("fixedAudioPath", task.fixedAudioPath)
                    .put("reason", task.reason)
                    .put("customTerms", JSONArray(task.customTerms))
                    .put("createdAt", task.createdAt)
                    .put("updatedAt", task.updatedAt),
            )
        }
        return array.toString()
    }

    /**
     * Decoding is lenient. Non-object entries and entries with a blank or missing id are skipped.
     * Missing strings become empty strings through optString. Any exception discards the whole
     * list.
     */
    private fun parseTasks(json: String?): List<LiveCommentReplyTask> {
        if (json.isNullOrBlank()) {
            return emptyList()
        }
        return try {
            val array = JSONArray(json)
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
                    add(
                        LiveCommentReplyTask(
                            id = id,
                            configId = item.optString("configId"),
                            viewerName = item.optString("viewerName"),
                            content = item.optString("content"),
                            routeText = item.optString("routeText"),
                            status = runCatching {
                                LiveCommentReplyTaskState.valueOf(
                                    item.optString("status", LiveCommentReplyTaskState.WAITING_TTS.name),
                                )
                            }.getOrDefault(LiveCommentReplyTaskState.WAITING_TTS),
                            directTtsText = item.optString("directTtsText"),
                            aiPrompt = item.optString("aiPrompt"),
                            finalModelText = item.optString("finalModelText"),
                            ttsAudioTaskId = item.optString("ttsAudioTaskId"),
                            fixedAudioPath = item.optString("fixedAudioPath"),
                            reason = item.optString("reason"),
                            customTerms = parseStringList(item.optJSONArray("customTerms")),
                            createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                            updatedAt = item.optLong("updatedAt", System.currentTimeMillis()),
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Entries are trimmed, and blank ones are dropped. For example, [" a ", "", "b"] becomes ["a",
     * "b"].
     */
    private fun parseStringList(array: JSONArray?): List<String> {
        if (array == null) {
            return emptyList()
        }
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index).trim()
                if (value.isNotBlank()) {
                    add(value)
                }
            }
        }
    }

    /**
     * The whole task list lives under this one key.
     */
    private object Keys {
        val TASKS_JSON = stringPreferencesKey("tasks_json")
    }
}
