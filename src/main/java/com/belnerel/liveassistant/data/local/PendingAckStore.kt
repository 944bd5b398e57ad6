/*
 * Keeps at most one pending acknowledgement, stored as a single JSON string in a Preferences
 * DataStore entry, so each save replaces the previous one. save serializes every field, load
 * rebuilds a PendingAck from the current snapshot, and clear deletes the entry. load returns null
 * when nothing is stored or the text cannot be parsed.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

class PendingAckStore(private val context: Context) {
    suspend fun save(pending: PendingAck) {
        context.pendingAckDataStore.edit { preferences ->
            preferences[Keys.JSON] = JSONObject()
                .put("source", pending.source)
                .put("configId", pending.configId)
                .put("lastEventId", pending.lastEventId)
                .put("eventIds", JSONArray().apply {
                    // Only the first 200 event ids are persisted.
                    pending.eventIds.take(200).forEach { put(it) }
                })
                .put("serverUrl", pending.serverUrl)
                .put("collectorToken", pending.collectorToken)
                .put("liveRoomId", pending.liveRoomId)
                .put("accountId", pending.accountId)
                .toString()
        }
    }

    suspend fun load(): PendingAck? {
        // A missing key becomes an empty string, which the blank check below turns into null.
        val raw = context.pendingAckDataStore.data.first()[Keys.JSON].orEmpty()
        if (raw.isBlank()) return null
        // Any JSON parse failure is caught here and reported as null instead of being thrown.
        return runCatching {
            val json = JSONObject(raw)
            // The result is null when the key is absent or not an array, which leaves eventIds
            // empty.
            val ids = json.optJSONArray("eventIds")
            PendingAck(
                source = json.optString("source"),
                configId = json.optString("configId"),
                lastEventId = json.optString("lastEventId"),
                eventIds = buildList {
                    if (ids != null) {
                        for (index in 0 until ids.length()) {
                            // Blank ids are skipped, so an empty entry in the stored array never
                            // reaches the rebuilt list.
                            ids.optString(index).takeIf(String::isNotBlank)?.let { add(it) }
                        }
                    }
                },
                serverUrl = json.optString("serverUrl"),
                collectorToken = json.optString("collectorToken"),
                liveRoomId = json.optString("liveRoomId"),
                accountId = json.optString("accountId")
            )
        }.getOrNull()
    }

    suspend fun clear() {
        // After this, load returns null until the next save.
        context.pendingAckDataStore.edit { it.remove(Keys.JSON) }
    }

    private object Keys {
        /**
         * Renaming this key would leave any value already stored under the old name unread.
         */
        val JSON = stringPreferencesKey("pending_ack_json")
    }
}
