package com.belnerel.liveassistant.data.remote

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level, because two active DataStores on one file throw.
 */
private val Context.formalServerAudioCacheDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "formal_server_audio_cache",
)
