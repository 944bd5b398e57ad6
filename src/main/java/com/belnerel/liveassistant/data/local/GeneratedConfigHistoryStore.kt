/*
 * Keeps a list of generated configuration entries as one JSON array string under a single key in a
 * Preferences DataStore. Readers observe historyFlow, which re-parses that string on every
 * emission. Writers use edit blocks that read, change and re-serialize the whole list in one
 * transaction. parseHistory and toJsonText use the same field names, so a field added to one must
 * be added to the other. Missing or malformed stored text reads back as an empty list.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class GeneratedConfigHistoryStore(private val context: Context) {
    /**
     * Emits a freshly parsed list each time the stored preferences change; a missing key yields an
     * empty list.
     */
    val historyFlow: Flow<List<GeneratedConfigHistoryItem>> = context.generatedConfigHistoryDataStore.data.map { prefs ->
        parseHistory(prefs[Keys.HISTORY_JSON])
    }

    /**
     * Example: with stored ids [b, a, c] and a new item with id a, the stored result is [a, b, c].
     */
    suspend fun addHistoryItem(item: GeneratedConfigHistoryItem) {
        context.generatedConfigHistoryDataStore.edit { prefs ->
            val current = parseHistory(prefs[Keys.HISTORY_JSON])
            // Newest first, replacing any entry with the same id, capped at 50 entries
            val finalList = listOf(item)
                .plus(current.filterNot { it.id == item.id })
                .take(50)
            prefs[Keys.HISTORY_JSON] = toJsonText(finalList)
        }
    }

    suspend fun deleteHistoryItem(id: String) {
        context.generatedConfigHistoryDataStore.edit { prefs ->
            val finalList = parseHistory(prefs[Keys.HISTORY_JSON]).filterNot { it.id == id }
            prefs[Keys.HISTORY_JSON] = toJsonText(finalList)
        }
    }

    /**
     * Removing the key, rather than writing an empty array, makes readers get an empty list
     * through the null check in parseHistory.
     */
    suspend fun clearHistory() {
        context.generatedConfigHistoryDataStore.edit { prefs ->
            prefs.remove(Keys.HISTORY_JSON)
        }
    }

    /**
     * Skips array elements that are not JSON objects, and after building the list drops entries
     * whose id or rawJson is blank, so callers never receive them.
     */
    private fun parseHistory(rawJson: String?): List<GeneratedConfigHistoryItem> {
        if (rawJson.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(rawJson)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    add(
                        GeneratedConfigHistoryItem(
                            id = item.optString("id"),
                            configName = item.optString("configName"),
                            roomName = item.optString("roomName"),
                            liveTypeText = item.optString("liveTypeText"),
                            generatedAt = item.optLong("generatedAt"),
                            rawJson = item.optString("rawJson"),
                        )
                    )
                }
            }.filter { it.id.isNotBlank() && it.rawJson.isNotBlank() }
        } catch (e: Exception) {
            // A parse failure hides the whole stored list from readers, and the next
            // addHistoryItem overwrites it with just the new item.
            emptyList()
        }
    }

    private fun toJsonText(list: List<GeneratedConfigHistoryItem>): String {
        val array = JSONArray()
        list.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("configName", item.configName)
                    put("roomName", item.roomName)
                    put("liveTypeText", item.liveTypeText)
                    // Written as a JSON number, so optLong reads it back; a missing value reads as
                    // 0.
                    put("generatedAt", item.generatedAt)
                    put("rawJson", item.rawJson)
                }
            )
        }
        return array.toString()
    }

    private object Keys {
        val HISTORY_JSON = stringPreferencesKey("history_json")
    }
}
