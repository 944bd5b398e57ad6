package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keep this the only DataStore for this file name, since opening two for one file in one process
 * fails.
 */
internal val Context.directorConfigCatalogDataStore: DataStore<Preferences> by preferencesDataStore(name = "director_config_catalog")
