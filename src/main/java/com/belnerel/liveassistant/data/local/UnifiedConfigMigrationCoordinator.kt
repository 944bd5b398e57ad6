package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One instance per name per process; changing the name loses migration progress.
 */
private val Context.unifiedConfigMigrationDataStore: DataStore<Preferences> by preferencesDataStore(name = "unified_config_migration")
