package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One instance per name per process; changing the name loses stored packs.
 */
private val Context.speechPackDataStore: DataStore<Preferences> by preferencesDataStore(name = "speech_pack_store")
