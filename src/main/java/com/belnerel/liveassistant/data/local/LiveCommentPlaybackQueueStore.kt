/*
 * Persists a queue of live-comment playback items as one JSON array string under a single
 * Preferences DataStore key. Readers observe itemsFlow, which decodes the stored text again on
 * each emission, while writers append, replace or clear entries. Each mutation decodes the current
 * text, transforms the list and encodes it back inside one DataStore edit, so the read and the
 * write of that change happen together. toJsonText and parseItems must stay in step, because the
 * field names written by one are the only ones read by the other.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.reply.LiveCommentPlaybackItem
import com.belnerel.liveassistant.domain.reply.LiveCommentPlaybackStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class LiveCommentPlaybackQueueStore(
    private val context: Context
) {
    private object Keys {
        val ITEMS_JSON = stringPreferencesKey("items_json")
    }

    /**
     * Emits the decoded queue each time the DataStore data emits; a missing key decodes to an
     * empty list.
     */
    val itemsFlow: Flow<List<LiveCommentPlaybackItem>> =
        context.liveCommentPlaybackQueueDataStore.data.map { preferences ->
            parseItems(preferences[Keys.ITEMS_JSON].orEmpty())
        }

    suspend fun appendItems(items: List<LiveCommentPlaybackItem>) {
        // Returns before opening an edit, so an empty batch leaves the stored text untouched.
        if (items.isEmpty()) {
            return
        }
        context.liveCommentPlaybackQueueDataStore.edit { preferences ->
            val current = parseItems(preferences[Keys.ITEMS_JSON].orEmpty())
            // New items go first; duplicates by id are dropped and the queue is capped.
            val merged = (items + current)
                .distinctBy { it.id }
                .take(300)
            // Because distinctBy keeps the first occurrence and incoming items lead, an incoming
            // item replaces a stored one with the same id. The cap then cuts from the tail: 2 new
            // plus 299 stored items give 301, and the last stored item is dropped.
            preferences[Keys.ITEMS_JSON] = toJsonText(merged)
        }
    }

    suspend fun updateItem(item: LiveCommentPlaybackItem) {
        context.liveCommentPlaybackQueueDataStore.edit { preferences ->
            val current = parseItems(preferences[Keys.ITEMS_JSON].orEmpty())
            // Every entry with a matching id takes the given item with updatedAt reset to the
            // current time, whatever the caller passed; if no id matches, the same list is written
            // back.
            preferences[Keys.ITEMS_JSON] = toJsonText(
                current.map { entry ->
                    if (entry.id == item.id) item.copy(updatedAt = System.currentTimeMillis()) else entry
                }
            )
        }
    }

    /**
     * A blank configId, including the default, empties the whole queue; otherwise only items
     * carrying that configId are removed.
     */
    suspend fun clearItems(configId: String = "") {
        context.liveCommentPlaybackQueueDataStore.edit { preferences ->
            val current = parseItems(preferences[Keys.ITEMS_JSON].orEmpty())
            preferences[Keys.ITEMS_JSON] = toJsonText(
                if (configId.isBlank()) {
                    emptyList()
                } else {
                    current.filterNot { it.configId == configId }
                }
            )
        }
    }

    private fun toJsonText(items: List<LiveCommentPlaybackItem>): String {
        // Status is written as its enum name so parseItems can restore it with valueOf.
        return JSONArray().apply {
            items.forEach { item ->
                put(
                    JSONObject()
                        .put("id", item.id)
                        .put("configId", item.configId)
                        .put("replyTaskId", item.replyTaskId)
                        .put("ttsAudioTaskId", item.ttsAudioTaskId)
                        .put("viewerName", item.viewerName)
                        .put("content", item.content)
                        .put("playText", item.playText)
                        .put("audioPath", item.audioPath)
                        .put("audioFileName", item.audioFileName)
                        .put("status", item.status.name)
                        .put("reason", item.reason)
                        .put("createdAt", item.createdAt)
                        .put("updatedAt", item.updatedAt)
                )
            }
        }.toString()
    }

    private fun parseItems(json: String): List<LiveCommentPlaybackItem> {
        if (json.isBlank()) {
            return emptyList()
        }
        // Any exception while decoding yields an empty list for the whole queue rather than a
        // partial one.
        return runCatching {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not objects, or whose id is blank or missing, are skipped;
                    // other missing string fields become empty strings through optString.
                    val obj = array.optJSONObject(index) ?: continue
                    val id = obj.optString("id")
                    if (id.isBlank()) {
                        continue
                    }
                    // Missing timestamps take the current time at decode, so they read differently
                    // on each emission until a write stores explicit values.
                    add(
                        LiveCommentPlaybackItem(
                            id = id,
                            configId = obj.optString("configId"),
                            replyTaskId = obj.optString("replyTaskId"),
                            ttsAudioTaskId = obj.optString("ttsAudioTaskId"),
                            viewerName = obj.optString("viewerName"),
                            content = obj.optString("content"),
                            playText = obj.optString("playText"),
                            audioPath = obj.optString("audioPath"),
                            audioFileName = obj.optString("audioFileName"),
                            status = runCatching {
                                // A status name that matches no enum constant falls back to
                                // WAITING instead of failing the whole entry.
                                LiveCommentPlaybackStatus.valueOf(
                                    obj.optString("status", LiveCommentPlaybackStatus.WAITING.name)
                                )
                            }.getOrDefault(LiveCommentPlaybackStatus.WAITING),
                            reason = obj.optString("reason"),
                            createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                            updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }
}
