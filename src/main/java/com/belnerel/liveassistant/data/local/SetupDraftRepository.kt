package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps a single DataStore per process for this file name.
 */
private val Context.setupDraftDataStore by preferencesDataStore(name = "setup_draft_repository")
