/*
 * Polls the shared audio coordinator every 350 ms while one queue item plays on a device, copying
 * its progress into the store. When the coordinator is idle but the stored state still shows the
 * same item running, not paused and not finished, it counts idle polls and advances the queue on
 * the third. Any other mismatch ends the loop without advancing.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.edit
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem
import com.belnerel.liveassistant.domain.model.LivePlaybackStatus
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

internal suspend fun LiveDeviceStore.trackPlaybackProgress(
    scope: CoroutineScope,
    deviceId: String,
    item: LivePlaybackQueueItem,
) {
    var idleCount = 0
    while (scope.isActive) {
        val snapshot = LiveAudioPlaybackCoordinator.snapshot()
        // The request must belong to this device through either the device_ or the admin_ prefix,
        // and it must carry the same audio path and text as the tracked item.
        val matchesCurrent = (snapshot.requestId.startsWith("device_${deviceId}_") || snapshot.requestId.startsWith("admin_${deviceId}_")) &&
            snapshot.localAudioPath == item.audioPath &&
            snapshot.text == item.text
        if (snapshot.hasActiveRequest && matchesCurrent) {
            context.liveDeviceDataStore.edit(progressTrackingEdit(deviceId, snapshot))
            idleCount = 0
        } else if (!snapshot.hasActiveRequest) {
            val currentConfig = devicesFlow.first().firstOrNull { it.id == deviceId }
            val currentState = currentConfig?.playbackState
            if (
                currentConfig?.isRunning == true &&
                currentState != null &&
                currentState.currentAudioPath == item.audioPath &&
                currentState.currentText == item.text &&
                currentState.status != LivePlaybackStatus.PAUSED &&
                currentState.status != LivePlaybackStatus.FINISHED
            ) {
                // Advance the queue once the item has stayed idle for three polls.
                idleCount += 1
                // Three idle polls in a row span two 350 ms delays, about 0.7 s, before the queue
                // advances; an active matching poll resets the count to zero.
                if (idleCount >= 3) {
                    advancePlaybackQueue(deviceId, item.audioPath, item.text)
                    return
                }
            } else {
                return
            }
        } else {
            return
        }
        delay(350)
    }
}
