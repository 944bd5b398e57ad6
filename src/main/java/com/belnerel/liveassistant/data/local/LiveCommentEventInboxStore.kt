/*
 * Stores a queue of received live-comment events, each with viewer, content, gift, like and retry
 * fields, as one JSON array string in SharedPreferences. load decodes the array on each call, save
 * replaces it whole, and clear removes the key. No copy is cached in memory, so callers load,
 * change and save the full list. Both writes use commit and report failure as false instead of
 * throwing.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class LiveCommentEventInboxStore(context: Context) {
    /**
     * Using applicationContext keeps this store from holding on to an Activity or other
     * short-lived context.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("live_comment_event_inbox", Context.MODE_PRIVATE)

    /**
     * Items with a blank or missing id are dropped. retryCount and nextRetryAtMs are raised to at
     * least 0, so a stored -2 reads as 0. A missing receivedAt takes the current time. Unparseable
     * text yields an empty list.
     */
    fun load(): List<LiveCommentInboxItem> {
        return runCatching {
            val array = JSONArray(preferences.getString(KEY_ITEMS, "[]"))
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id")
                    if (id.isBlank()) continue
                    add(
                        LiveCommentInboxItem(
                            id = id,
                            type = item.optString("type"),
                            viewerName = item.optString("viewerName"),
                            content = item.optString("content"),
                            giftName = item.optString("giftName"),
                            giftCount = item.optInt("giftCount", 0),
                            totallike = item.optInt("totallike", 0),
                            receivedAt = item.optLong("receivedAt", System.currentTimeMillis()),
                            liveRoomId = item.optString("liveRoomId"),
                            retryCount = item.optInt("retryCount", 0).coerceAtLeast(0),
                            nextRetryAtMs = item.optLong("nextRetryAtMs", 0L).coerceAtLeast(0L),
                            deferred = item.optBoolean("deferred", false)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Returns false if building the JSON throws or if commit reports that the synchronous write
     * failed, so a false result means the previous list may still be stored.
     */
    fun save(items: List<LiveCommentInboxItem>): Boolean {
        return runCatching {
            val array = JSONArray()
            items.forEach { item ->
                array.put(
                    JSONObject()
                        .put("id", item.id)
                        .put("type", item.type)
                        .put("viewerName", item.viewerName)
                        .put("content", item.content)
                        .put("giftName", item.giftName)
                        .put("giftCount", item.giftCount)
                        .put("totallike", item.totallike)
                        .put("receivedAt", item.receivedAt)
                        .put("liveRoomId", item.liveRoomId)
                        .put("retryCount", item.retryCount)
                        .put("nextRetryAtMs", item.nextRetryAtMs)
                        .put("deferred", item.deferred)
                )
            }
            preferences.edit().putString(KEY_ITEMS, array.toString()).commit()
        }.getOrDefault(false)
    }

    fun clear(): Boolean {
        return runCatching {
            preferences.edit().remove(KEY_ITEMS).commit()
        }.getOrDefault(false)
    }

    companion object {
        private const val KEY_ITEMS = "items"
        /**
         * save writes every item it is given, so keeping the list at MAX_ITEMS is up to the
         * caller.
         */
        const val MAX_ITEMS = 500
    }
}
