/*
 * Marks the item as started for the device, then begins progress tracking for that same item.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem

private suspend fun markQueueItemStarted(store: LiveDeviceStore, deviceId: String, item: LivePlaybackQueueItem) {
    store.markPlaybackStarted(deviceId, item)
    store.startProgressTracking(deviceId, item)
}
