/*
 * Persists script audio item states for each config as one JSON object, mapping configId to itemId
 * to state fields, under a single DataStore key. Each write parses the current text, changes the
 * map and re-serialises it inside DataStore.edit, so concurrent edits through this store are
 * applied one after another. Moving and copying share moveOrCopy. A move merges into an existing
 * target and throws on differing values, while a copy replaces the target and can rename item
 * keys. Configs with no valid items are dropped on parse and vanish on the next write.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

internal val Context.scriptAudioPackStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "script_audio_pack_state_store")

class ScriptAudioPackStateStore(private val context: Context) {

    // Parses the whole JSON on each emission, and malformed text emits an empty map.
    val statesByConfigFlow: Flow<Map<String, Map<String, ScriptAudioPackStoredItemState>>> =
        context.scriptAudioPackStateDataStore.data.map { prefs ->
            parseStates(prefs[Keys.STATES_JSON].orEmpty())
        }

    // A blank configId is ignored. Empty states remove the config entry, and otherwise the
    // config's whole item map is replaced rather than merged.
    suspend fun saveConfigStates(configId: String, states: Map<String, ScriptAudioPackStoredItemState>) {
        if (configId.isBlank()) return
        context.scriptAudioPackStateDataStore.edit { prefs ->
            val current = parseStates(prefs[Keys.STATES_JSON].orEmpty()).toMutableMap()
            if (states.isEmpty()) current.remove(configId) else current[configId] = states
            prefs[Keys.STATES_JSON] = toJsonText(current)
        }
    }

    suspend fun clearAll() {
        context.scriptAudioPackStateDataStore.edit { prefs -> prefs.remove(Keys.STATES_JSON) }
    }

    suspend fun migrateConfigId(oldConfigId: String, newConfigId: String): Int {
        return moveOrCopy(oldConfigId, newConfigId, false)
    }

    suspend fun copyByConfigId(sourceConfigId: String, targetConfigId: String, keyMap: Map<String, String> = emptyMap()): Int {
        return moveOrCopy(sourceConfigId, targetConfigId, true, keyMap)
    }

    // Returns the number of items removed, or 0 when the config was absent, and rewrites the
    // stored text in both cases.
    suspend fun deleteByConfigId(configId: String): Int {
        var affected = 0
        context.scriptAudioPackStateDataStore.edit { prefs ->
            val current = parseStates(prefs[Keys.STATES_JSON].orEmpty()).toMutableMap()
            affected = current.remove(configId).orEmpty().size
            prefs[Keys.STATES_JSON] = toJsonText(current)
        }
        return affected
    }

    private suspend fun moveOrCopy(
        sourceConfigId: String,
        targetConfigId: String,
        copy: Boolean,
        keyMap: Map<String, String> = emptyMap(),
    ): Int {
        var affected = 0
        context.scriptAudioPackStateDataStore.edit { prefs ->
            val current = parseStates(prefs[Keys.STATES_JSON].orEmpty()).toMutableMap()
            val source = current[sourceConfigId].orEmpty()
            // The count is the source size even when nothing is written, for example when a copy
            // starts from an empty source.
            affected = source.size
            val target = current[targetConfigId].orEmpty()
            // A move from an empty source leaves the stored text untouched.
            if (!copy && source.isEmpty()) return@edit
            if (!copy && target.isNotEmpty()) {
                // Moving into a config that already has states: entries with differing values are a conflict.
                val conflict = source.keys.filter { key -> target.containsKey(key) && target[key] != source[key] }
                if (conflict.isNotEmpty()) {
                    // Throwing inside edit aborts the transaction, so nothing is written and the
                    // exception reaches the caller.
                    throw IllegalStateException("Script audio migration conflict for ${conflict.first()}")
                }
                current[targetConfigId] = target + source.filterKeys { key -> !target.containsKey(key) }
                // Moving a config onto itself keeps the merged entry instead of deleting it.
                if (sourceConfigId != targetConfigId) current.remove(sourceConfigId)
                prefs[Keys.STATES_JSON] = toJsonText(current)
                return@edit
            }
            if (source.isNotEmpty()) {
                // A copy replaces the target's whole map. Keys missing from keyMap keep their id,
                // and when two keys map to the same id the later entry wins.
                current[targetConfigId] = if (copy) {
                    source.mapKeys { (key, _) -> keyMap[key] ?: key }
                } else {
                    source
                }
            }
            if (!copy) current.remove(sourceConfigId)
            prefs[Keys.STATES_JSON] = toJsonText(current)
        }
        return affected
    }

    // Configs or rows that are not JSON objects are skipped. A missing schema version defaults to
    // 1, and `cached` stays null when its key is absent. Any error yields an empty map, so the
    // next edit writes back only the new data.
    private fun parseStates(text: String): Map<String, Map<String, ScriptAudioPackStoredItemState>> {
        if (text.isBlank()) return emptyMap()
        return try {
            val root = JSONObject(text)
            buildMap {
                root.keys().forEach { configId ->
                    val itemJson = root.optJSONObject(configId) ?: return@forEach
                    val itemStates = buildMap {
                        itemJson.keys().forEach { itemId ->
                            val rowJson = itemJson.optJSONObject(itemId) ?: return@forEach
                            put(
                                itemId,
                                ScriptAudioPackStoredItemState(
                                    status = rowJson.optString("status"),
                                    audioPackSchemaVersion = rowJson.optInt("audioPackSchemaVersion", 1),
                                    audioUrl = rowJson.optString("audioUrl"),
                                    resolvedAudioUrl = rowJson.optString("resolvedAudioUrl"),
                                    localAudioPath = rowJson.optString("localAudioPath"),
                                    voiceId = rowJson.optString("voiceId"),
                                    cached = if (rowJson.has("cached")) rowJson.optBoolean("cached") else null,
                                    notice = rowJson.optString("notice"),
                                    errorMessage = rowJson.optString("errorMessage"),
                                ),
                            )
                        }
                    }
                    if (itemStates.isNotEmpty()) put(configId, itemStates)
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun toJsonText(map: Map<String, Map<String, ScriptAudioPackStoredItemState>>): String {
        val root = JSONObject()
        map.forEach { (configId, items) ->
            val itemJson = JSONObject()
            items.forEach { (itemId, item) ->
                val rowJson = JSONObject()
                rowJson.put("status", item.status)
                rowJson.put("audioPackSchemaVersion", item.audioPackSchemaVersion)
                rowJson.put("audioUrl", item.audioUrl)
                rowJson.put("resolvedAudioUrl", item.resolvedAudioUrl)
                rowJson.put("localAudioPath", item.localAudioPath)
                rowJson.put("voiceId", item.voiceId)
                // A null `cached` is left out so that parseStates restores it as null rather than
                // false.
                item.cached?.let { rowJson.put("cached", it) }
                rowJson.put("notice", item.notice)
                rowJson.put("errorMessage", item.errorMessage)
                itemJson.put(itemId, rowJson)
            }
            root.put(configId, itemJson)
        }
        return root.toString()
    }

    private object Keys {
        val STATES_JSON = stringPreferencesKey("script_audio_pack_states_json")
    }
}
