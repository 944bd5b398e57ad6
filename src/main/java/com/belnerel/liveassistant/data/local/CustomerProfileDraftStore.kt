package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so the whole process shares one DataStore for this file.
 */
internal val Context.customerProfileDraftDataStore by preferencesDataStore(name = "customer_profile_draft")
