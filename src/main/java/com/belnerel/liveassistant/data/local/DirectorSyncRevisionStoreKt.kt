/*
 * Declares the Context-bound Preferences DataStore named director_sync_revision, which
 * DirectorSyncRevisionStore reads and edits.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.directorSyncRevisionDataStore: DataStore<Preferences> by preferencesDataStore(name = "director_sync_revision")
