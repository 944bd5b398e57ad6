/*
 * Declares one process-wide Preferences DataStore on Context, named
 * generated_config_history_store, for the history store.
 */
@file:JvmName("GeneratedConfigHistoryStoreKt")

package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.generatedConfigHistoryDataStore by preferencesDataStore(name = "generated_config_history_store")
