/*
 * Provides a lazily created, process-wide Preferences DataStore named director_config_store, which
 * DirectorConfigStore reads and edits.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.directorConfigDataStore: DataStore<Preferences> by preferencesDataStore(name = "director_config_store")
