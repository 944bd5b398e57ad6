/*
 * Keeps all script entries as one JSON array string under a single preferences key in a dedicated
 * DataStore. Every write runs a DataStore edit that parses the whole array, changes the list in
 * memory and serializes all of it back, so each change is one full read-modify-write transaction.
 * Reads go through entriesFlow, which re-parses the string on each emission. Parsing drops
 * malformed items and turns unreadable text into an empty list, so the next write stores only what
 * survived. newTextEntry only builds an entry, which is stored once it is passed to save.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryContentType
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.effectiveScriptGenerationCharacterCount
import com.belnerel.liveassistant.domain.model.normalizeScriptGenerationText
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Declared at top level so this file's DataStore is created once and shared by every store
 * instance.
 */
val Context.scriptEntryDataStore by preferencesDataStore(name = "script_entry_store")

/**
 * ScriptEntry 仓储。
 * 持久化在独立 DataStore，以 JSON 数组形式保存全部条目。
 */
class ScriptEntryStore(
    private val context: Context,
) {
    // A missing key becomes an empty string, which fails JSON parsing and therefore yields an
    // empty list.
    val entriesFlow: Flow<List<ScriptEntry>> =
        context.scriptEntryDataStore.data.map { preferences ->
            parse(preferences[Keys.ENTRIES_JSON].orEmpty())
        }

    // Takes a single snapshot via first(); sortedBy is stable, so entries with equal sortOrder
    // keep their stored array order.
    suspend fun entriesFor(configId: String, moduleType: String): List<ScriptEntry> =
        entriesFlow.first()
            .filter { it.configId == configId && it.moduleType == moduleType }
            .sortedBy { it.sortOrder }

    // Upsert by entryId: the caller's updatedAt is always replaced with the current time.
    suspend fun save(entry: ScriptEntry) {
        context.scriptEntryDataStore.edit { preferences ->
            val entries = parse(preferences[Keys.ENTRIES_JSON].orEmpty())
            // The old copy is removed and the new one appended, so an edited entry moves to the
            // end of the stored array; display order comes from sortOrder, not array position.
            val updated = entries
                .filterNot { it.entryId == entry.entryId }
                .plus(entry.copy(updatedAt = System.currentTimeMillis()))
            preferences[Keys.ENTRIES_JSON] = serialize(updated)
        }
    }

    suspend fun saveAll(entries: List<ScriptEntry>) {
        // An empty batch returns before opening an edit, so nothing is rewritten.
        if (entries.isEmpty()) return
        context.scriptEntryDataStore.edit { preferences ->
            val current = parse(preferences[Keys.ENTRIES_JSON].orEmpty())
            val ids = entries.map { it.entryId }.toSet()
            // One timestamp for the whole batch, so every saved entry gets the same updatedAt.
            val now = System.currentTimeMillis()
            preferences[Keys.ENTRIES_JSON] = serialize(
                current.filterNot { it.entryId in ids } + entries.map { it.copy(updatedAt = now) },
            )
        }
    }

    // An unknown id leaves the list unchanged, but the array is still rewritten; no error is
    // raised.
    suspend fun delete(entryId: String) {
        context.scriptEntryDataStore.edit { preferences ->
            val entries = parse(preferences[Keys.ENTRIES_JSON].orEmpty())
            preferences[Keys.ENTRIES_JSON] = serialize(entries.filterNot { it.entryId == entryId })
        }
    }

    suspend fun setEnabled(entryId: String, enabled: Boolean) {
        context.scriptEntryDataStore.edit { preferences ->
            val entries = parse(preferences[Keys.ENTRIES_JSON].orEmpty())
            // Mapping rather than remove-and-append keeps the entry in its array position; only
            // the matching entry gets a new updatedAt.
            val updated = entries.map {
                if (it.entryId == entryId) {
                    it.copy(enabled = enabled, updatedAt = System.currentTimeMillis())
                } else {
                    it
                }
            }
            preferences[Keys.ENTRIES_JSON] = serialize(updated)
        }
    }

    /** 从 legacy SpeechPack 扁平迁移为 ScriptEntry（已存在同 entryId 则不覆盖） */
    suspend fun migrateLegacySpeechPacks(packs: List<SpeechPack>) {
        context.scriptEntryDataStore.edit { preferences ->
            val current = parse(preferences[Keys.ENTRIES_JSON].orEmpty())
            // The filter below relies on add returning false for ids already in the set. This
            // skips entries stored earlier and also repeats within the incoming packs, where the
            // first occurrence wins. For example, item "a" is skipped if "legacy_a" already
            // exists.
            val existingIds = current.map { it.entryId }.toMutableSet()
            val migrated = packs.flatMap { pack ->
                pack.items.map { item ->
                    ScriptEntry(
                        entryId = "legacy_${item.id}",
                        configId = pack.configId,
                        moduleType = item.category,
                        packId = pack.id,
                        contentType = ScriptEntryContentType.AUDIO_FILE,
                        textContent = item.text,
                        audioAssetId = item.id,
                        enabled = item.enabled,
                        sortOrder = item.order,
                        createdAt = item.createdAt,
                        updatedAt = item.updatedAt,
                        createdBy = "LEGACY_MIGRATION",
                    )
                }
            }.filter { existingIds.add(it.entryId) }
            // Skipping the write when nothing is new makes repeated migration calls leave storage
            // untouched.
            if (migrated.isNotEmpty()) {
                preferences[Keys.ENTRIES_JSON] = serialize(current + migrated)
            }
        }
    }

    /** 删除某运营配置下的全部话术条目，返回删除的条数 */
    suspend fun clearByConfigId(configId: String): Int {
        // Captured from inside the edit lambda and read only after edit has finished, so it
        // reflects the committed change.
        var removed = 0
        context.scriptEntryDataStore.edit { preferences ->
            val entries = parse(preferences[Keys.ENTRIES_JSON].orEmpty())
            val kept = entries.filterNot { it.configId == configId }
            // Example: 5 stored entries with 2 in this config leave 3 kept, so 2 is returned.
            removed = entries.size - kept.size
            // Written even when nothing was removed.
            preferences[Keys.ENTRIES_JSON] = serialize(kept)
        }
        return removed
    }

    /** 新建纯文字生成条目（仅写入文本，不写入路径/音频字段） */
    suspend fun newTextEntry(
        configId: String,
        moduleType: String,
        text: String,
        packId: String = "",
        requestId: String = UUID.randomUUID().toString(),
    ): ScriptEntry {
        // Reads a snapshot outside any edit; the new sortOrder is one past the highest in this
        // config and module scope, so an empty scope gives -1 + 1 = 0.
        val sameScope = entriesFor(configId, moduleType)
        // Only builds the entry; it is stored when passed to save, which also sets updatedAt.
        return ScriptEntry(
            entryId = UUID.randomUUID().toString(),
            configId = configId,
            moduleType = moduleType,
            packId = packId,
            contentType = ScriptEntryContentType.TEXT_GENERATED_AUDIO,
            textContent = text,
            sortOrder = (sameScope.maxOfOrNull { it.sortOrder } ?: -1) + 1,
            generationRequestId = requestId,
            generatedCharacterCount = effectiveScriptGenerationCharacterCount(text),
            generationStatus = ScriptEntryGenerationStatus.DRAFT,
        )
    }

    /** 批量导入：每行一条，只写入文本 + 生成元数据，不写入音频字段 */
    suspend fun importTextEntries(
        configId: String,
        moduleType: String,
        lines: List<String>,
        packId: String = "",
    ): Int {
        // Lines are normalized first and blank results are dropped, so whitespace-only lines never
        // become entries.
        val normalized = lines.map(::normalizeScriptGenerationText).filter { it.isNotBlank() }
        // With nothing to import, no edit runs and 0 is returned.
        if (normalized.isEmpty()) return 0
        context.scriptEntryDataStore.edit { preferences ->
            val current = parse(preferences[Keys.ENTRIES_JSON].orEmpty())
            // The scope maximum is computed inside the edit, so it reflects the latest stored
            // data. Each line then increments it: a max of 4 and three lines give sortOrder 5, 6
            // and 7.
            var order = current.filter { it.configId == configId && it.moduleType == moduleType }
                .maxOfOrNull { it.sortOrder } ?: -1
            val imported = normalized.map { line ->
                order += 1
                ScriptEntry(
                    entryId = UUID.randomUUID().toString(),
                    configId = configId,
                    moduleType = moduleType,
                    packId = packId,
                    contentType = ScriptEntryContentType.TEXT_GENERATED_AUDIO,
                    textContent = line,
                    sortOrder = order,
                    createdBy = "BATCH_IMPORT",
                    generationRequestId = UUID.randomUUID().toString(),
                    generatedCharacterCount = effectiveScriptGenerationCharacterCount(line),
                    generationStatus = ScriptEntryGenerationStatus.DRAFT,
                )
            }
            // Imported entries are appended after all existing ones and keep their prepared
            // timestamps, since save is not used here.
            preferences[Keys.ENTRIES_JSON] = serialize(current + imported)
        }
        // Equals the number of entries written, because every normalized line becomes exactly one
        // entry.
        return normalized.size
    }

    private fun serialize(entries: List<ScriptEntry>): String =
        JSONArray().apply {
            entries.forEach { put(it.toJson()) }
        }.toString()

    // Enums are stored by constant name, so parse resolves them with valueOf and falls back to a
    // default for any name it does not recognize.
    private fun ScriptEntry.toJson(): JSONObject =
        JSONObject()
            .put("entryId", entryId)
            .put("configId", configId)
            .put("moduleType", moduleType)
            .put("packId", packId)
            .put("contentType", contentType.name)
            .put("textContent", textContent)
            .put("audioAssetId", audioAssetId)
            .put("localAudioPath", localAudioPath)
            .put("remoteAudioUrl", remoteAudioUrl)
            .put("enabled", enabled)
            .put("sortOrder", sortOrder)
            .put("createdAt", createdAt)
            .put("updatedAt", updatedAt)
            .put("createdBy", createdBy)
            .put("generationRequestId", generationRequestId)
            .put("generatedCharacterCount", generatedCharacterCount)
            .put("voiceConfigHash", voiceConfigHash)
            .put("generationStatus", generationStatus.name)

    // Any failure to read the array, including an absent or corrupt value, yields an empty list
    // instead of an exception.
    private fun parse(raw: String): List<ScriptEntry> =
        try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val entryId = item.optString("entryId")
                val configId = item.optString("configId")
                // Items without an entryId or configId are dropped. Because every write serializes
                // the parsed list, they also disappear from storage on the next edit.
                if (entryId.isBlank() || configId.isBlank()) return@mapNotNull null
                // Missing fields get defaults: enabled is true, sortOrder is the array index,
                // timestamps are the current time, and createdBy is "LEGACY_MIGRATION".
                ScriptEntry(
                    entryId = entryId,
                    configId = configId,
                    moduleType = item.optString("moduleType"),
                    packId = item.optString("packId"),
                    contentType = runCatching {
                        // A missing or unrecognized content type falls back to AUDIO_FILE,
                        // matching what migrated legacy entries use.
                        ScriptEntryContentType.valueOf(item.optString("contentType"))
                    }.getOrDefault(ScriptEntryContentType.AUDIO_FILE),
                    textContent = item.optString("textContent"),
                    audioAssetId = item.optString("audioAssetId"),
                    localAudioPath = item.optString("localAudioPath"),
                    remoteAudioUrl = item.optString("remoteAudioUrl"),
                    enabled = item.optBoolean("enabled", true),
                    sortOrder = item.optInt("sortOrder", index),
                    createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = item.optLong("updatedAt", System.currentTimeMillis()),
                    createdBy = item.optString("createdBy", "LEGACY_MIGRATION"),
                    generationRequestId = item.optString("generationRequestId"),
                    generatedCharacterCount = item.optInt("generatedCharacterCount", 0),
                    voiceConfigHash = item.optString("voiceConfigHash"),
                    generationStatus = runCatching {
                        // A missing or unrecognized status reads as READY, whereas entries made by
                        // newTextEntry or importTextEntries are created as DRAFT.
                        ScriptEntryGenerationStatus.valueOf(item.optString("generationStatus"))
                    }.getOrDefault(ScriptEntryGenerationStatus.READY),
                )
            }
        } catch (e: Exception) {
            // Unreadable stored contents are treated as empty, and the next write overwrites them
            // with only the new data.
            emptyList()
        }

    private object Keys {
        /**
         * The single key holding the entire serialized entry list.
         */
        val ENTRIES_JSON = stringPreferencesKey("entries_json")
    }
}
