/*
 * Keeps one credential per account inside a single JSON object string in the device-credentials
 * DataStore. Saving reads, merges and rewrites the whole object within one edit. Reading takes the
 * current snapshot and looks up the sanitized account key.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONObject

class DeviceCredentialStore(private val context: Context) {
    suspend fun save(accountId: String, credential: String) {
        // A blank account or credential is ignored without error, so blanks are never stored.
        if (accountId.isBlank() || credential.isBlank()) return
        val key = safeAccountKey(accountId)
        context.deviceCredentialDataStore.edit { prefs ->
            val map = parseMap(prefs[Keys.JSON] ?: "").toMutableMap()
            map[key] = credential
            prefs[Keys.JSON] = JSONObject(map).toString()
        }
    }

    suspend fun credentialFor(accountId: String): String {
        if (accountId.isBlank()) return ""
        val key = safeAccountKey(accountId)
        val prefs = context.deviceCredentialDataStore.data.first()
        return parseMap(prefs[Keys.JSON] ?: "")[key].orEmpty()
    }

    private fun parseMap(raw: String): Map<String, String> {
        // Empty or malformed JSON yields an empty map, so a bad value reads as no credentials and
        // the next save replaces it.
        return runCatching {
            val json = JSONObject(raw)
            buildMap {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    put(key, json.optString(key))
                }
            }
        }.getOrDefault(emptyMap())
    }

    private fun safeAccountKey(accountId: String): String {
        return accountId.replace(Regex("[^A-Za-z0-9._-]"), "_").take(128)
    }

    private object Keys {
        val JSON = stringPreferencesKey("device_credential_by_account")
    }
}
