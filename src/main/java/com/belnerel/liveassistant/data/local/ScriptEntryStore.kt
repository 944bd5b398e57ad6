package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level; two DataStores on one file throw.
 */
val Context.scriptEntryDataStore by preferencesDataStore(name = "script_entry_store")
