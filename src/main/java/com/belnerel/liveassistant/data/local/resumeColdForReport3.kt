/*
 * Passes the item to the store so it resumes cold playback when the device has no queued audio.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem

private suspend fun resumeColdForReport(store: LiveDeviceStore, deviceId: String, item: LivePlaybackQueueItem) {
    store.resumeColdIfNoQueuedAudio(deviceId, item)
}
