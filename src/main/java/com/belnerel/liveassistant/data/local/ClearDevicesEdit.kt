/*
 * Removes the stored device list key from this preferences edit and leaves all other keys alone.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun LiveDeviceStore.clearDevicesEdit(preferences: MutablePreferences) {
    preferences.remove(LiveDeviceStore.Keys.DEVICES_JSON)
}
