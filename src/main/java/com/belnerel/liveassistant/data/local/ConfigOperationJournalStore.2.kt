package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single DataStore per process for this file name.
 */
private val Context.configOperationJournalDataStore: DataStore<Preferences> by preferencesDataStore(name = "config_operation_journal")
