package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One instance per name per process; changing the name loses stored tasks.
 */
private val Context.ttsAudioTaskDataStore: DataStore<Preferences> by preferencesDataStore(name = "tts_audio_task_store")
