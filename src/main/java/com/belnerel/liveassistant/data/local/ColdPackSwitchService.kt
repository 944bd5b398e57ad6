package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Changing this file name leaves previously stored switch intents unread.
 */
private val Context.packSwitchIntentDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "pack_switch_intent_store",
)
