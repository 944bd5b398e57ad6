package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Changing this file name leaves previously stored backend settings unread.
 */
private val Context.bossBackendSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "boss_backend_settings",
)
