package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one instance per process, so no other DataStore may use this file name.
 */
internal val Context.directorTtsModuleDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "director_tts_module_store",
)
