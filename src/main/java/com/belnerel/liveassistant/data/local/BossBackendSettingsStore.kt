/*
 * Stores backend connection and login state in a Preferences DataStore and exposes it as a flow of
 * BossBackendSettings. The suspend save methods each change a subset of keys within one atomic
 * edit, and settingsFlow emits the mapped result after every change. Saving a login session resets
 * device binding. Clearing the session removes everything except the base URL.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

class BossBackendSettingsStore(
    private val context: Context
) {
    /**
     * An absent or blank base URL falls back to the default, and an absent bound flag reads as
     * false. backendDeviceId stays null when absent rather than taking a default.
     */
    val settingsFlow: Flow<BossBackendSettings> = context.bossBackendSettingsDataStore.data.map { preferences ->
        BossBackendSettings(
            baseUrl = preferences[Keys.BASE_URL].orEmpty().ifBlank { "https://backend.example" },
            token = preferences[Keys.TOKEN].orEmpty(),
            accountId = preferences[Keys.ACCOUNT_ID].orEmpty(),
            username = preferences[Keys.USERNAME].orEmpty(),
            androidId = preferences[Keys.ANDROID_ID].orEmpty(),
            deviceBound = preferences[Keys.DEVICE_BOUND] ?: false,
            backendDeviceId = preferences[Keys.BACKEND_DEVICE_ID]
        )
    }

    suspend fun saveBaseUrl(baseUrl: String) {
        context.bossBackendSettingsDataStore.edit { preferences ->
            preferences[Keys.BASE_URL] = baseUrl.trim()
        }
    }

    /**
     * A new session always starts unbound: the bound flag is reset and any device id stored for a
     * previous account is removed in the same edit.
     */
    suspend fun saveLoginSession(token: String, accountId: String, username: String = "") {
        context.bossBackendSettingsDataStore.edit { preferences ->
            preferences[Keys.TOKEN] = token.trim()
            preferences[Keys.ACCOUNT_ID] = accountId.trim()
            preferences[Keys.USERNAME] = username.trim()
            preferences[Keys.DEVICE_BOUND] = false
            preferences.remove(Keys.BACKEND_DEVICE_ID)
        }
    }

    suspend fun saveAndroidId(androidId: String) {
        context.bossBackendSettingsDataStore.edit { preferences ->
            preferences[Keys.ANDROID_ID] = androidId.trim()
        }
    }

    suspend fun saveDeviceBound(deviceBound: Boolean, backendDeviceId: Int? = null) {
        context.bossBackendSettingsDataStore.edit { preferences ->
            preferences[Keys.DEVICE_BOUND] = deviceBound
            // There are three cases. Bound with an id stores that id. Bound with a null id keeps
            // whatever id was already stored. Unbound removes the id.
            if (deviceBound && backendDeviceId != null) preferences[Keys.BACKEND_DEVICE_ID] = backendDeviceId
            else if (!deviceBound) preferences.remove(Keys.BACKEND_DEVICE_ID)
        }
    }

    suspend fun clearBusinessSessionKeepBaseUrl() {
        // The in-memory holder is cleared first, before the stored keys are edited.
        DeviceBindPasswordHolder.clear()
        context.bossBackendSettingsDataStore.edit { preferences ->
            preferences.remove(Keys.TOKEN)
            preferences.remove(Keys.ACCOUNT_ID)
            preferences.remove(Keys.USERNAME)
            // The Android ID is removed as well, so after this only BASE_URL remains set.
            preferences.remove(Keys.ANDROID_ID)
            preferences.remove(Keys.BACKEND_DEVICE_ID)
            preferences[Keys.DEVICE_BOUND] = false
        }
    }

    /**
     * These strings are the keys as persisted, so renaming one leaves values saved under the old
     * name unreadable.
     */
    private object Keys {
        val BASE_URL = stringPreferencesKey("backend_base_url")
        val TOKEN = stringPreferencesKey("backend_token")
        val ACCOUNT_ID = stringPreferencesKey("backend_account_id")
        val USERNAME = stringPreferencesKey("backend_username")
        val ANDROID_ID = stringPreferencesKey("backend_android_id")
        val DEVICE_BOUND = booleanPreferencesKey("backend_device_bound")
        val BACKEND_DEVICE_ID = intPreferencesKey("backend_device_id")
    }
}

/**
 * The delegate keeps a single DataStore for this file name, which every method above shares.
 */
private val Context.bossBackendSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "boss_backend_settings",
)
