/*
 * Declares the preferences DataStore behind DeveloperToolsStore as a Context extension; the
 * delegate keeps one instance per process for this file name.
 */
@file:JvmName("DeveloperToolsStoreKt")

package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.developerToolsDataStore: DataStore<Preferences> by preferencesDataStore(name = "developer_tools_store")
