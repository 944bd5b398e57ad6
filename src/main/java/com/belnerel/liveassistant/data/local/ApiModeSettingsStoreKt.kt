/*
 * Declares the one preferences DataStore, file "api_mode_settings_store", that
 * ApiModeSettingsStore reads and writes.
 */
@file:JvmName("ApiModeSettingsStoreKt")

package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.apiModeSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "api_mode_settings_store")
