/*
 * Keeps a queue of pending audio uploads as a single JSON array string in a preferences DataStore.
 * load decodes the whole array. save replaces the whole array instead of appending to it, so
 * callers pass the full list they want kept.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

class AudioAssetUploadQueueStore(private val context: Context) {
    // Entries without a config or entry id are skipped; any read or parse failure yields an empty queue.
    suspend fun load(): List<PendingAudioUpload> = runCatching {
        // first() takes one current snapshot rather than observing changes; an absent key becomes
        // an empty string.
        val raw = context.audioAssetQueueDataStore.data.first()[Keys.JSON].orEmpty()
        // Blank text returns early, before JSONArray would try to parse it.
        if (raw.isBlank()) return@runCatching emptyList()
        val json = JSONArray(raw)
        // Elements that are not objects become null and are dropped; missing fields come back
        // empty from optString and are then rejected by the blank filter.
        List(json.length()) { index ->
            json.optJSONObject(index)?.let {
                PendingAudioUpload(
                    configId = it.optString("configId"),
                    entryId = it.optString("entryId"),
                    fingerprint = it.optString("fingerprint"),
                )
            }
        }.filterNotNull().filter { it.configId.isNotBlank() && it.entryId.isNotBlank() }
    }.getOrDefault(emptyList())

    // Only the first 500 items are persisted.
    suspend fun save(items: List<PendingAudioUpload>) {
        val array = JSONArray()
        items.take(500).forEach { item ->
            array.put(JSONObject().put("configId", item.configId).put("entryId", item.entryId).put("fingerprint", item.fingerprint))
        }
        // The key is overwritten in a single edit transaction.
        context.audioAssetQueueDataStore.edit { it[Keys.JSON] = array.toString() }
    }

    private object Keys {
        val JSON = stringPreferencesKey("pending_audio_uploads")
    }
}
