/*
 * Keeps one JSON string in its own Preferences DataStore and exposes it as a flow. Saving writes
 * the value under a single key and clearing removes that key. Collectors then see an empty string
 * again, which is the same as when nothing was ever saved.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.generatedConfigDataStore by preferencesDataStore(name = "generated_config_store")

class GeneratedConfigStore(
    private val context: Context,
) {
    // Emits again after each save or clear, so observers follow the latest stored text.
    val generatedJsonFlow: Flow<String> = context.generatedConfigDataStore.data.map { prefs ->
        prefs[Keys.LAST_GENERATED_JSON].orEmpty()
    }

    suspend fun saveGeneratedJson(json: String) {
        context.generatedConfigDataStore.edit { prefs ->
            prefs[Keys.LAST_GENERATED_JSON] = json
        }
    }

    suspend fun clearGeneratedJson() {
        context.generatedConfigDataStore.edit { prefs ->
            prefs.remove(Keys.LAST_GENERATED_JSON)
        }
    }

    private object Keys {
        val LAST_GENERATED_JSON = stringPreferencesKey("last_generated_json")
    }
}
