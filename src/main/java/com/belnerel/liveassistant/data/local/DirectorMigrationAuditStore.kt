/*
 * Keeps a capped history of stage-22 migration audits in a Preferences DataStore, stored as one
 * JSON array string under a single key. ensureSnapshot reads that string, skips the write when a
 * record for the same config and source fingerprint exists, and otherwise prepends a new record.
 * recordsFlow parses the same string again on every store emission. toJsonText and parseRecords
 * must use matching field names.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.migration.DirectorStage22Migration
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * 只保存模块快照和迁移报告。
 */
class DirectorMigrationAuditStore(private val context: Context) {
    /**
     * A missing key becomes an empty string, which JSONArray rejects, so parseRecords turns it
     * into an empty list.
     */
    val recordsFlow: Flow<List<DirectorMigrationAuditRecord>> =
        context.directorMigrationAuditDataStore.data.map { pref ->
            parseRecords(pref[Keys.RECORDS_JSON].orEmpty())
        }

    /**
     * Returns true when the edit completes, including when a matching record already exists and
     * nothing is written. Returns false only if the edit or the serialization throws.
     */
    suspend fun ensureSnapshot(
        configId: String,
        audit: DirectorStage22Migration.Audit,
        sourceModules: List<DirectorTtsModuleConfig>
    ): Boolean = runCatching {
        context.directorMigrationAuditDataStore.edit { pref ->
            val current = parseRecords(pref[Keys.RECORDS_JSON].orEmpty())
            // configId plus sourceFingerprint is the dedup key, so repeating a migration on
            // unchanged input adds no second record. return@edit leaves the preferences untouched.
            if (current.any { it.configId == configId && it.sourceFingerprint == audit.sourceFingerprint }) return@edit
            // Example: configId "a" with fingerprint "f1" gives id "stage22_a_f1". The new record
            // goes first, so take(100) drops the oldest entry. With 100 stored records, the list
            // grows to 101 and the last one is cut.
            val record = DirectorMigrationAuditRecord(
                id = "stage22_${configId}_${audit.sourceFingerprint}",
                configId = configId,
                sourceFingerprint = audit.sourceFingerprint,
                createdAt = System.currentTimeMillis(),
                sourceSnapshotJson = DirectorTtsModuleJson.toJsonText(sourceModules),
                audit = audit
            )
            // 最多保留最近 100 条记录
            pref[Keys.RECORDS_JSON] = toJsonText((listOf(record) + current).take(100))
        }
    }.isSuccess

    /**
     * Audit counts are written at the top level next to the record fields, not as a nested object.
     * The audit's own sourceFingerprint is not written, because parseRecords rebuilds it from the
     * record's fingerprint.
     */
    private fun toJsonText(records: List<DirectorMigrationAuditRecord>): String = JSONArray().apply {
        records.forEach { record ->
            val a = record.audit
            put(JSONObject().apply {
                put("id", record.id); put("configId", record.configId); put("sourceFingerprint", record.sourceFingerprint)
                put("createdAt", record.createdAt); put("sourceSnapshotJson", record.sourceSnapshotJson)
                put("productSourceCount", a.productSourceCount); put("productMigratedCount", a.productMigratedCount)
                put("productDeduplicatedCount", a.productDeduplicatedCount); put("productPendingCount", a.productPendingCount)
                put("fixedSourceCount", a.fixedSourceCount); put("fixedMigratedByModule", JSONObject(a.fixedMigratedByModule))
                put("fixedDeduplicatedCount", a.fixedDeduplicatedCount); put("fixedPendingCount", a.fixedPendingCount)
                put("reusedAudioCount", a.reusedAudioCount); put("unavailableAudioCount", a.unavailableAudioCount)
                put("mappings", JSONArray().apply { a.mappings.forEach { mapping -> put(JSONObject().apply { put("sourceModuleKey", mapping.sourceModuleKey); put("sourceItemId", mapping.sourceItemId); put("targetModuleKey", mapping.targetModuleKey); put("targetItemId", mapping.targetItemId); put("disposition", mapping.disposition); put("audioStatus", mapping.audioStatus) }) } })
            })
        }
    }.toString()

    /**
     * Text that is not a JSON array, or any other exception, yields an empty list for the whole
     * input. Individual bad entries are skipped instead. Missing numbers default to 0 and missing
     * strings to "".
     */
    internal fun parseRecords(text: String): List<DirectorMigrationAuditRecord> = try {
        val array = JSONArray(text)
        buildList {
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                // continue inside the inline ifBlank lambda jumps to the next index of the outer
                // loop. A blank configId or fingerprint drops that entry.
                val configId = json.optString("configId").ifBlank { continue }
                val fingerprint = json.optString("sourceFingerprint").ifBlank { continue }
                val mappings = buildList {
                    val jsonMappings = json.optJSONArray("mappings")
                    // A missing mappings array gives a length of 0, so no mappings are added.
                    for (j in 0 until (jsonMappings?.length() ?: 0)) {
                        val m = jsonMappings?.optJSONObject(j) ?: continue
                        add(DirectorStage22Migration.ItemMapping(m.optString("sourceModuleKey"), m.optString("sourceItemId"), m.optString("targetModuleKey"), m.optString("targetItemId"), m.optString("disposition"), m.optString("audioStatus")))
                    }
                }
                // Blank keys are skipped, and non-numeric values become 0 through optInt.
                val migrated = buildMap<String, Int> {
                    json.optJSONObject("fixedMigratedByModule")?.let { mapObj ->
                        mapObj.names()?.let { names -> for (k in 0 until names.length()) names.optString(k).takeIf { it.isNotBlank() }?.let { put(it, mapObj.optInt(it)) } }
                    }
                }
                // When id is absent, the fallback rebuilds the same pattern ensureSnapshot uses.
                // createdAt defaults to 0.
                add(DirectorMigrationAuditRecord(
                    id = json.optString("id", "stage22_${configId}_${fingerprint}"),
                    configId = configId, sourceFingerprint = fingerprint, createdAt = json.optLong("createdAt"), sourceSnapshotJson = json.optString("sourceSnapshotJson"),
                    audit = DirectorStage22Migration.Audit(sourceFingerprint = fingerprint, productSourceCount = json.optInt("productSourceCount"), productMigratedCount = json.optInt("productMigratedCount"), productDeduplicatedCount = json.optInt("productDeduplicatedCount"), productPendingCount = json.optInt("productPendingCount"), fixedSourceCount = json.optInt("fixedSourceCount"), fixedMigratedByModule = migrated, fixedDeduplicatedCount = json.optInt("fixedDeduplicatedCount"), fixedPendingCount = json.optInt("fixedPendingCount"), reusedAudioCount = json.optInt("reusedAudioCount"), unavailableAudioCount = json.optInt("unavailableAudioCount"), mappings = mappings)
                ))
            }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * One key holds the whole list, so every write replaces the full JSON text.
     */
    private object Keys { val RECORDS_JSON = stringPreferencesKey("stage22_migration_records_json") }
}
