/*
 * Persists one request id per account and voice pair in a preferences DataStore. getOrCreate
 * reuses or creates that id, and removeIfEquals clears it only if it is unchanged, each inside a
 * single atomic edit.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID

private val Context.previewRequestIdDataStore by preferencesDataStore(name = "preview_request_id_store")

class PreviewRequestIdStore(
    private val context: Context
) {
    // Inputs are cut to 64 and 80 characters, so longer values that share those prefixes also
    // share one key.
    private fun keyOf(accountKey: String, voiceId: String) =
        stringPreferencesKey("preview_${accountKey.take(64)}|${voiceId.take(80)}")

    suspend fun getOrCreate(accountKey: String, voiceId: String): String {
        val key = keyOf(accountKey, voiceId)
        var result = ""
        context.previewRequestIdDataStore.edit { prefs ->
            val cached = prefs[key]
            // A blank stored value counts as missing and is overwritten with a fresh UUID.
            if (!cached.isNullOrBlank()) {
                result = cached
            } else {
                val created = UUID.randomUUID().toString()
                prefs[key] = created
                result = created
            }
        }
        return result
    }

    suspend fun removeIfEquals(accountKey: String, voiceId: String, expectedRequestId: String) {
        val key = keyOf(accountKey, voiceId)
        context.previewRequestIdDataStore.edit { prefs ->
            if (prefs[key] == expectedRequestId) {
                prefs.remove(key)
            }
        }
    }
}
