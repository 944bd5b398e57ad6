/*
 * Removes every key from the given mutable preferences in one call.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearAllPreferences(preferences: MutablePreferences) {
    preferences.clear()
}
