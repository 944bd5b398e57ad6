/*
 * Declares the Context-scoped preferences DataStore that AppAppearanceStore reads and writes.
 */
@file:JvmName("AppAppearanceStoreKt")

package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.appearanceDataStore by preferencesDataStore(name = "boss_app_appearance")
