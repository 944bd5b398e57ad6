/*
 * Starts a scheduled item by calling markPlaybackStarted and then startProgressTracking, for the
 * same device and item, in that order.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem

internal suspend fun LiveDeviceStore.enqueueScheduledItemStart(deviceId: String, item: LivePlaybackQueueItem) {
    markPlaybackStarted(deviceId, item)
    startProgressTracking(deviceId, item)
}
