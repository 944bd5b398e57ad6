/*
 * Keeps live comment events as one JSON array string in a preferences DataStore and exposes them
 * as a flow. Each write runs inside a DataStore edit that parses the stored text, changes the list
 * and serializes it back, so each change works on the list it just read. Reading never throws:
 * blank or malformed text yields an empty list.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.belnerel.liveassistant.domain.live.LiveCommentEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every instance of the store below reads and writes this same named DataStore.
 */
private val Context.liveCommentEventDataStore by preferencesDataStore(name = "live_comment_event_store")

class LiveCommentEventStore(private val context: Context) {

    private object Keys {
        val EVENTS_JSON = stringPreferencesKey("events_json")
    }

    // Emits the whole parsed list again on each stored change; a missing key reads as empty text
    // and so as an empty list.
    val eventsFlow: Flow<List<LiveCommentEvent>> = context.liveCommentEventDataStore.data.map { prefs ->
        parseEvents(prefs[Keys.EVENTS_JSON].orEmpty())
    }

    suspend fun appendEvents(events: List<LiveCommentEvent>) {
        if (events.isEmpty()) return
        context.liveCommentEventDataStore.edit { prefs ->
            val current = parseEvents(prefs[Keys.EVENTS_JSON].orEmpty())
            // New events go first, so distinctBy keeps the new copy of a repeated id and take(500)
            // drops the oldest stored tail. For example, 3 new plus 499 stored sharing one id
            // gives 501 distinct, cut to 500.
            val merged = (events + current)
                .distinctBy { it.id }
                .take(500)
            prefs[Keys.EVENTS_JSON] = toJsonText(merged)
        }
    }

    suspend fun updateEvents(events: List<LiveCommentEvent>) {
        if (events.isEmpty()) return
        context.liveCommentEventDataStore.edit { prefs ->
            val current = parseEvents(prefs[Keys.EVENTS_JSON].orEmpty())
            // With repeated ids in the input, associateBy keeps the last one.
            val updatedById = events.associateBy { it.id }
            // Only ids already stored are replaced, in their stored order; events with unknown ids
            // are ignored, not added.
            val merged = current.map { event -> updatedById[event.id] ?: event }
            prefs[Keys.EVENTS_JSON] = toJsonText(merged)
        }
    }

    suspend fun clearEvents(configId: String = "") {
        context.liveCommentEventDataStore.edit { prefs ->
            val current = parseEvents(prefs[Keys.EVENTS_JSON].orEmpty())
            // A blank configId, the default, wipes every event; otherwise only that config's
            // events are removed.
            val remained = if (configId.isBlank()) {
                emptyList()
            } else {
                current.filterNot { it.configId == configId }
            }
            prefs[Keys.EVENTS_JSON] = toJsonText(remained)
        }
    }

    // Key names here must match those read in parseEvents.
    private fun toJsonText(events: List<LiveCommentEvent>): String {
        val array = JSONArray()
        events.forEach { event ->
            array.put(
                JSONObject()
                    .put("id", event.id)
                    .put("configId", event.configId)
                    .put("platform", event.platform)
                    .put("liveRoomId", event.liveRoomId)
                    .put("viewerName", event.viewerName)
                    .put("content", event.content)
                    .put("rawText", event.rawText)
                    .put("receivedAt", event.receivedAt)
                    .put("processed", event.processed)
                    .put("processedAt", event.processedAt)
            )
        }
        return array.toString()
    }

    private fun parseEvents(json: String): List<LiveCommentEvent> {
        if (json.isBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            buildList {
                for (i in 0 until array.length()) {
                    // Non-object entries and objects with a blank or missing id are skipped
                    // instead of failing the whole parse.
                    val obj = array.optJSONObject(i) ?: continue
                    val id = obj.optString("id")
                    if (id.isBlank()) continue
                    // A missing receivedAt takes the current time at each parse, so it can change
                    // between reads until the list is written again.
                    add(
                        LiveCommentEvent(
                            id = id,
                            configId = obj.optString("configId"),
                            platform = obj.optString("platform"),
                            liveRoomId = obj.optString("liveRoomId"),
                            viewerName = obj.optString("viewerName"),
                            content = obj.optString("content"),
                            rawText = obj.optString("rawText"),
                            receivedAt = obj.optLong("receivedAt", System.currentTimeMillis()),
                            processed = obj.optBoolean("processed", false),
                            processedAt = obj.optLong("processedAt", 0L)
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Any parse failure yields an empty list, so the next write replaces the stored text
            // with only its own result.
            emptyList()
        }
    }
}
