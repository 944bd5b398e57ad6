/*
 * Does the same as enqueueScheduledItemResumeCold: it forwards unchanged to
 * resumeColdIfNoQueuedAudio with the same device and item.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem

internal suspend fun LiveDeviceStore.enqueueScheduledItemResumeColdFallback(
    deviceId: String,
    item: LivePlaybackQueueItem
) {
    resumeColdIfNoQueuedAudio(deviceId, item)
}
