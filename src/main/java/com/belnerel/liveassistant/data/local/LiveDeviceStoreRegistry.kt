/*
 * Lazily builds one LiveDeviceStore from the application context and hands that same store to
 * every caller.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context

object LiveDeviceStoreRegistry {
    @Volatile
    private var instance: LiveDeviceStore? = null

    fun get(context: Context): LiveDeviceStore {
        val appContext = context.applicationContext
        instance?.let {
            it.ensurePlaybackRuntime()
            return it
        }
        // Re-checking under the lock stops two racing first calls from each building a store.
        return synchronized(this) {
            val existing = instance
            if (existing != null) {
                return@synchronized existing
            }
            val store = LiveDeviceStore(appContext)
            store.ensurePlaybackRuntime()
            instance = store
            store
        }
    }
}
