package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * File-level delegate, so this DataStore file is opened only once.
 */
private val Context.knowledgeBaseDataStore by preferencesDataStore(name = "knowledge_base_store")
