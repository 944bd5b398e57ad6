/*
 * Keeps one sync revision per config id in a Preferences DataStore, saved as a string under the
 * key rev_ plus the id.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

class DirectorSyncRevisionStore(private val context: Context) {

    // Null when no revision is stored or the stored value is not a number.
    suspend fun get(configId: String): Long? {
        val prefs = context.directorSyncRevisionDataStore.data.first()
        // Reads the first emitted snapshot, so the call suspends until the store has loaded.
        return prefs[stringPreferencesKey("rev_$configId")]?.toLongOrNull()
    }

    suspend fun set(configId: String, revision: Long) {
        context.directorSyncRevisionDataStore.edit { prefs ->
            prefs[stringPreferencesKey("rev_$configId")] = revision.toString()
        }
    }

    /**
     * Removing a key that is not there leaves the store unchanged, and get then returns null.
     */
    suspend fun clear(configId: String) {
        context.directorSyncRevisionDataStore.edit { prefs ->
            prefs.remove(stringPreferencesKey("rev_$configId"))
        }
    }
}
