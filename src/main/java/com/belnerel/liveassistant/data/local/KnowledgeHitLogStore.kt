/*
 * Keeps a newest-first log of knowledge hits as one JSON array string in private
 * SharedPreferences. record reads the whole list, puts the new hit in front and rewrites
 * everything. The query methods each reparse the full text and filter by knowledge base id.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class KnowledgeHitLogStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("knowledge_hit_log", Context.MODE_PRIVATE)

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * list call right afterwards already sees the new hit.
     */
    @Throws(JSONException::class)
    fun record(hit: KnowledgeHitRecord) {
        // Newest first, keeping at most 200 entries
        val next = list().toMutableList().apply { add(0, hit) }.take(200)
        val array = JSONArray()
        next.forEach { item ->
            array.put(JSONObject()
                .put("kbId", item.kbId)
                .put("at", item.at)
                .put("comment", item.comment)
                .put("entryTitle", item.entryTitle)
                .put("score", item.score))
        }
        preferences.edit().putString(KEY_HITS, array.toString()).apply()
    }

    /**
     * Any parse error, including a non-object element, yields an empty list. Missing fields become
     * empty strings or zero.
     */
    fun list(): List<KnowledgeHitRecord> = runCatching {
        val array = JSONArray(preferences.getString(KEY_HITS, "[]"))
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(KnowledgeHitRecord(
                    kbId = item.optString("kbId"),
                    at = item.optLong("at"),
                    comment = item.optString("comment"),
                    entryTitle = item.optString("entryTitle"),
                    score = item.optInt("score"),
                ))
            }
        }
    }.getOrDefault(emptyList())

    fun countFor(kbId: String): Int = list().count { it.kbId == kbId }

    /**
     * Because the log is newest first, this returns the latest hits for that base, at most limit
     * of them.
     */
    fun recentFor(kbId: String, limit: Int = 10): List<KnowledgeHitRecord> =
        list().filter { it.kbId == kbId }.take(limit)

    companion object { private const val KEY_HITS = "hits" }
}
