/*
 * Keeps a journal of configuration operations, stored as one JSON array string in a Preferences
 * DataStore, so interrupted operations can be found and resumed. Every change goes through write,
 * which parses the stored string inside a DataStore edit, transforms the list and serializes it
 * back, so each read-modify-write runs in one edit. begin prepends a new entry, which keeps the
 * list newest-first; mark, complete and fail rewrite the entry with a matching id;
 * latestRecoverable reads the newest entry for a type and source that is not COMPLETED.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

class ConfigOperationJournalStore(private val context: Context) {
    private val key = stringPreferencesKey("operations_json")

    val operationsFlow: Flow<List<ConfigOperationJournal>> = context.configOperationJournalDataStore.data.map { parse(it[key].orEmpty()) }

    /**
     * Because begin prepends, the first match is the most recently begun operation; FAILED entries
     * count as recoverable, as does any other status except COMPLETED.
     */
    suspend fun latestRecoverable(type: ConfigOperationType, source: String): ConfigOperationJournal? = operationsFlow.first().firstOrNull { it.type == type && it.sourceConfigId == source && it.status != ConfigOperationStatus.COMPLETED }

    /**
     * Each call gets a fresh random UUID, so repeated calls with the same source and target create
     * separate entries.
     */
    suspend fun begin(type: ConfigOperationType, source: String = "", target: String = "", copyIdMap: ConfigCopyIdMap = ConfigCopyIdMap()): ConfigOperationJournal {
        val operation = ConfigOperationJournal(UUID.randomUUID().toString(), type, source, target, copyIdMap = copyIdMap)
        write { listOf(operation) + it }
        return operation
    }

    /**
     * completedSubSteps is a set, so marking the same step twice stores it once.
     */
    suspend fun mark(operationId: String, step: String) = update(operationId) { it.copy(completedSubSteps = it.completedSubSteps + step) }
    suspend fun complete(operationId: String) = update(operationId) { it.copy(status = ConfigOperationStatus.COMPLETED, lastError = "") }
    /**
     * A throwable with a null message is stored as an empty error string.
     */
    suspend fun fail(operationId: String, error: Throwable) = update(operationId) { it.copy(status = ConfigOperationStatus.FAILED, lastError = error.message.orEmpty()) }
    suspend fun clearAll() {
        context.configOperationJournalDataStore.edit { it.clear() }
    }

    /**
     * If no entry has the id, map returns the list unchanged, so the call only rewrites the same
     * data.
     */
    private suspend fun update(operationId: String, transform: (ConfigOperationJournal) -> ConfigOperationJournal) = write { operations -> operations.map { if (it.operationId == operationId) transform(it) else it } }
    private suspend fun write(transform: (List<ConfigOperationJournal>) -> List<ConfigOperationJournal>) {
        // Parsing the current preferences inside edit means the transform always sees the latest
        // stored list, not a snapshot taken earlier from the flow.
        context.configOperationJournalDataStore.edit { preferences -> preferences[key] = transform(parse(preferences[key].orEmpty())).toJson() }
    }

    /**
     * The key names written here must match the ones parse reads, or the affected fields come back
     * empty or as fallbacks.
     */
    private fun List<ConfigOperationJournal>.toJson(): String {
        val array = JSONArray()
        // New operations are prepended, so only the newest 100 are kept
        take(100).forEach { operation -> array.put(JSONObject()
            .put("id", operation.operationId)
            .put("type", operation.type.name)
            .put("source", operation.sourceConfigId)
            .put("target", operation.targetConfigId)
            .put("steps", JSONArray(operation.completedSubSteps.toList()))
            .put("map", JSONObject()
                .put("products", JSONObject(operation.copyIdMap.productIds))
                .put("moduleItems", JSONObject(operation.copyIdMap.moduleItemIds))
                .put("tasks", JSONObject(operation.copyIdMap.taskIds))
                .put("packages", JSONObject(operation.copyIdMap.packageIds))
                .put("speechItems", JSONObject(operation.copyIdMap.speechItemIds))
                .put("audioKeys", JSONObject(operation.copyIdMap.audioStateKeys)))
            .put("status", operation.status.name)
            .put("error", operation.lastError)) }
        return array.toString()
    }

    /**
     * Any exception, such as malformed JSON, yields an empty list; a later write then stores only
     * the transformed new list in place of the unreadable string.
     */
    internal fun parse(raw: String): List<ConfigOperationJournal> = runCatching {
        // runCatching is inline, so this return leaves parse directly with an empty list.
        if (raw.isBlank()) return emptyList()
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                // Array elements that are not JSON objects are skipped.
                val json = array.optJSONObject(index) ?: continue
                val steps = buildSet {
                    json.optJSONArray("steps")?.let { stepArray -> for (stepIndex in 0 until stepArray.length()) add(stepArray.optString(stepIndex)) }
                }
                val mapJson = json.optJSONObject("map")
                // An unknown type name falls back to COPY and an unknown status to FAILED, which
                // makes such entries recoverable; the id map's source and target come from the
                // top-level fields.
                add(ConfigOperationJournal(
                    operationId = json.optString("id"),
                    type = ConfigOperationType.values().firstOrNull { it.name == json.optString("type") } ?: ConfigOperationType.COPY,
                    sourceConfigId = json.optString("source"),
                    targetConfigId = json.optString("target"),
                    completedSubSteps = steps,
                    copyIdMap = ConfigCopyIdMap(json.optString("source"), json.optString("target"), mapJson.parseStringMap("products"), mapJson.parseStringMap("moduleItems"), mapJson.parseStringMap("tasks"), mapJson.parseStringMap("packages"), mapJson.parseStringMap("speechItems"), mapJson.parseStringMap("audioKeys")),
                    status = ConfigOperationStatus.values().firstOrNull { it.name == json.optString("status") } ?: ConfigOperationStatus.FAILED,
                    lastError = json.optString("error")
                ))
            }
        }
    }.getOrDefault(emptyList())

    /**
     * A missing map object or missing named field yields an empty map; non-string values are
     * converted with optString.
     */
    private fun JSONObject?.parseStringMap(name: String): Map<String, String> = buildMap {
        val mapObject = this@parseStringMap?.optJSONObject(name) ?: return@buildMap
        val iterator = mapObject.keys()
        while (iterator.hasNext()) { val key = iterator.next(); put(key, mapObject.optString(key)) }
    }
}

/**
 * The top-level delegate gives one DataStore instance for the file name
 * "config_operation_journal", shared by every store created with a Context.
 */
private val Context.configOperationJournalDataStore: DataStore<Preferences> by preferencesDataStore(name = "config_operation_journal")
