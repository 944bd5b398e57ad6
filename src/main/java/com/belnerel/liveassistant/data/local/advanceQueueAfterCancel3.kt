/*
 * Cancels the device's progress job first, then advances its playback queue using the item's audio
 * path and text.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem

private suspend fun advanceQueueAfterCancel(store: LiveDeviceStore, deviceId: String, item: LivePlaybackQueueItem) {
    store.cancelProgressJob(deviceId)
    store.advancePlaybackQueue(deviceId, item.audioPath, item.text)
}
