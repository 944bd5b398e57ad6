/*
 * Stores a developer-mode flag and an admin token in the developer-tools preferences DataStore. It
 * exposes them as a flow of DeveloperToolsSettings and writes both values back in a single edit.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DeveloperToolsStore(private val context: Context) {
    /**
     * Missing keys fall back to false and an empty token, so a fresh install emits disabled
     * settings.
     */
    val settingsFlow: Flow<DeveloperToolsSettings> = context.developerToolsDataStore.data.map { prefs ->
        DeveloperToolsSettings(
            developerMode = prefs[Keys.DEVELOPER_MODE] ?: false,
            adminToken = prefs[Keys.ADMIN_TOKEN] ?: ""
        )
    }

    suspend fun save(settings: DeveloperToolsSettings) {
        context.developerToolsDataStore.edit { prefs ->
            prefs[Keys.DEVELOPER_MODE] = settings.developerMode
            // The token is trimmed before it is stored, so readers of settingsFlow never see
            // surrounding whitespace.
            prefs[Keys.ADMIN_TOKEN] = settings.adminToken.trim()
        }
    }

    private object Keys {
        val DEVELOPER_MODE = booleanPreferencesKey("developer_mode")
        val ADMIN_TOKEN = stringPreferencesKey("admin_token")
    }
}
