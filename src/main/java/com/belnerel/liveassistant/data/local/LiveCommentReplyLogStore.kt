/*
 * Keeps a log of live-comment replies as one JSON array string in a Preferences DataStore. Each
 * writer loads the whole array, changes the list in memory and writes the full text back inside a
 * single edit transaction. logsFlow parses the stored text again on every change and emits the
 * resulting list. toJsonText and parseLogs use the same field names, so a key renamed in one must
 * be renamed in the other.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

private val Context.liveCommentReplyLogDataStore: DataStore<Preferences> by preferencesDataStore(name = "live_comment_reply_log_store")

class LiveCommentReplyLogStore(private val context: Context) {
    private object Keys {
        val LOGS_JSON = stringPreferencesKey("logs_json")
    }

    // Emits an empty list when the key is absent, and emits again whenever an append or clear
    // commits.
    val logsFlow: Flow<List<LiveCommentReplyLog>> = context.liveCommentReplyLogDataStore.data.map { preferences ->
        parseLogs(preferences[Keys.LOGS_JSON].orEmpty())
    }

    // Because distinctBy keeps the first occurrence, a log whose id is already stored replaces the
    // older entry and moves to the front: stored ids [b, a] plus a new a give [a, b].
    suspend fun appendLog(log: LiveCommentReplyLog) {
        context.liveCommentReplyLogDataStore.edit { preferences ->
            val current = parseLogs(preferences[Keys.LOGS_JSON].orEmpty())
            // Newest first, unique by id, capped at 300 entries.
            val next = (listOf(log) + current)
                .distinctBy { it.id }
                .take(300)
            preferences[Keys.LOGS_JSON] = next.toJsonText()
        }
    }

    suspend fun clearLogs(configId: String = "") {
        context.liveCommentReplyLogDataStore.edit { preferences ->
            val current = parseLogs(preferences[Keys.LOGS_JSON].orEmpty())
            // The default blank configId wipes every log; any other value drops only that config's
            // entries and leaves the rest in their order.
            val next = if (configId.isBlank()) emptyList() else current.filter { it.configId != configId }
            preferences[Keys.LOGS_JSON] = next.toJsonText()
        }
    }

    private fun List<LiveCommentReplyLog>.toJsonText(): String {
        val array = JSONArray()
        forEach { log ->
            array.put(
                JSONObject()
                    .put("id", log.id)
                    .put("configId", log.configId)
                    .put("viewerName", log.viewerName)
                    .put("content", log.content)
                    .put("routeText", log.routeText)
                    .put("finalText", log.finalText)
                    .put("aiPrompt", log.aiPrompt)
                    .put("matchedKeyword", log.matchedKeyword)
                    .put("knowledgeTitle", log.knowledgeTitle)
                    .put("score", log.score)
                    .put("reason", log.reason)
                    .put("createdAt", log.createdAt),
            )
        }
        return array.toString()
    }

    private fun parseLogs(jsonText: String): List<LiveCommentReplyLog> {
        if (jsonText.isBlank()) return emptyList()
        return try {
            val array = JSONArray(jsonText)
            buildList {
                for (index in 0 until array.length()) {
                    // Array items that are not objects, and objects without a non-blank id, are
                    // skipped rather than failing the whole parse.
                    val obj = array.optJSONObject(index) ?: continue
                    val id = obj.optString("id")
                    if (id.isBlank()) continue
                    // Missing text fields become empty strings and a missing score becomes 0. A
                    // missing createdAt takes the current time, so it can differ from one parse to
                    // the next.
                    add(
                        LiveCommentReplyLog(
                            id = id,
                            configId = obj.optString("configId"),
                            viewerName = obj.optString("viewerName"),
                            content = obj.optString("content"),
                            routeText = obj.optString("routeText"),
                            finalText = obj.optString("finalText"),
                            aiPrompt = obj.optString("aiPrompt"),
                            matchedKeyword = obj.optString("matchedKeyword"),
                            knowledgeTitle = obj.optString("knowledgeTitle"),
                            score = obj.optInt("score", 0),
                            reason = obj.optString("reason"),
                            createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            // Text that is not a JSON array yields an empty list, and the next append or clear
            // then writes back only what it built from that empty list.
            emptyList()
        }
    }
}
