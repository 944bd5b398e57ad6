/*
 * Declares the preferences DataStore behind DeviceCredentialStore as a Context extension; the
 * delegate keeps one instance per process for this file name.
 */
@file:JvmName("DeviceCredentialStoreKt")

package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.deviceCredentialDataStore: DataStore<Preferences> by preferencesDataStore(name = "device_credentials")
