/*
 * Forwards the device id and the item unchanged to resumeColdIfNoQueuedAudio and adds no logic of
 * its own.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem

internal suspend fun LiveDeviceStore.enqueueScheduledItemResumeCold(
    deviceId: String,
    item: LivePlaybackQueueItem
) {
    resumeColdIfNoQueuedAudio(deviceId, item)
}
