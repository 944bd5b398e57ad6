/*
 * Declares a preferences DataStore named director_basic_settings_store as a Context extension; the
 * delegate keeps one instance per process for this file name.
 */
@file:JvmName("DirectorBasicSettingsStoreKt")

package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.directorBasicSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "director_basic_settings_store")
