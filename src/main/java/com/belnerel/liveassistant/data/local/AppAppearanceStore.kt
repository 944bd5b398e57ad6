/*
 * Persists the app's appearance mode in a preferences DataStore under one string key. The mode is
 * written as its enum name and read back as a flow. Each read passes the stored text through
 * AppAppearanceMode.fromStorage.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppAppearanceStore(private val context: Context) {
    /**
     * Emits again on every DataStore change; when nothing has been saved, fromStorage receives
     * null.
     */
    val appearanceModeFlow: Flow<AppAppearanceMode> = context.appearanceDataStore.data.map { preferences ->
        AppAppearanceMode.fromStorage(preferences[Keys.APPEARANCE_MODE])
    }

    /**
     * Stores mode.name, so renaming an enum constant changes what fromStorage later receives.
     */
    suspend fun saveAppearanceMode(mode: AppAppearanceMode) {
        context.appearanceDataStore.edit { preferences ->
            preferences[Keys.APPEARANCE_MODE] = mode.name
        }
    }

    private object Keys {
        val APPEARANCE_MODE = stringPreferencesKey("appearance_mode")
    }
}
