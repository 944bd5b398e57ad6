package com.belnerel.liveassistant.data.local

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate so the process holds a single DataStore for this file name, as DataStore
 * requires.
 */
internal val Context.runtimeInstructionDataStore: DataStore<Preferences> by preferencesDataStore(name = "runtime_instruction_store")
