/*
 * Persists one pack switch intent per config id as a small JSON string in a preferences DataStore.
 * save serialises both fields under a key derived from the config id; load reads the latest
 * snapshot back under that same key.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONObject

class PackSwitchIntentStore(
    private val context: Context
) {
    // Long config ids are cut to 80 characters for the preference key.
    private fun keyFor(configId: String): Preferences.Key<String> = stringPreferencesKey("intent_${configId.take(80)}")

    /**
     * Any exception while reading or parsing, such as malformed JSON, is swallowed by runCatching
     * and yields null.
     */
    suspend fun load(configId: String): PackSwitchIntent? {
        return runCatching {
            val preferences = context.packSwitchIntentDataStore.data.first()
            val raw = preferences[keyFor(configId)].orEmpty()
            // A missing key or blank value returns null from load itself, skipping the JSON parse.
            if (raw.isBlank()) return null
            val json = JSONObject(raw)
            PackSwitchIntent(
                packId = json.optString("packId"),
                state = json.optString("state")
            )
        }.getOrNull()
    }

    /**
     * Replaces whatever value was previously stored under this config id's key.
     */
    suspend fun save(configId: String, intent: PackSwitchIntent) {
        context.packSwitchIntentDataStore.edit { preferences ->
            preferences[keyFor(configId)] = JSONObject()
                .put("packId", intent.packId)
                .put("state", intent.state)
                .toString()
        }
    }
}
