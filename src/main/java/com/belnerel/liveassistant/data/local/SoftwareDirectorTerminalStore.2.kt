package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * preferencesDataStore keeps one instance per name in the process; renaming the file name orphans
 * data already stored.
 */
private val Context.softwareDirectorTerminalDataStore: DataStore<Preferences> by preferencesDataStore(name = "software_director_terminal")
