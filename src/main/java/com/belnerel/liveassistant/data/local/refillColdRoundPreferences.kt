/*
 * Rewrites the stored device list inside a preferences edit so that one device takes the first
 * item of a new round as its current track and the remaining rotated items as its queue. Devices
 * are parsed from one JSON key and written back to it, and all other devices keep their values.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem
import com.belnerel.liveassistant.domain.model.LivePlaybackState
import com.belnerel.liveassistant.domain.model.LivePlaybackStatus

/**
 * The queue is rotated without its first element, which stands for first. Rotated [A, B, C] gives
 * queue [B, C] and next text from B. A one-item list gives an empty queue and empty next text.
 */
internal fun refillColdRoundPreferences(
    preferences: MutablePreferences,
    store: LiveDeviceStore,
    deviceId: String,
    first: LivePlaybackQueueItem,
    rotated: List<LivePlaybackQueueItem>,
) {
    // A missing key is passed to the parser as empty text.
    val current = store.parseDevices(preferences[LiveDeviceStore.Keys.DEVICES_JSON].orEmpty())
    preferences[LiveDeviceStore.Keys.DEVICES_JSON] = store.toJsonText(
        current.map { device ->
            // Only a running device with nothing currently loaded gets the new round.
            if (device.id == deviceId && device.isRunning && device.playbackState.currentText.isBlank()) {
                // Status is reset to IDLE. The playback state and the device each get an update
                // time from their own clock read.
                device.copy(
                    playbackState = device.playbackState.copy(
                        status = LivePlaybackStatus.IDLE,
                        currentModuleName = first.moduleName,
                        currentText = first.text,
                        currentSourcePackName = first.sourcePackName,
                        currentSourceLineNumber = first.sourceLineNumber,
                        currentAudioPath = first.audioPath,
                        currentAudioUrl = first.audioUrl,
                        currentResolvedAudioUrl = first.resolvedAudioUrl,
                        durationSeconds = first.durationSeconds,
                        nextText = rotated.drop(1).firstOrNull()?.text.orEmpty(),
                        queue = rotated.drop(1),
                        updatedAt = System.currentTimeMillis(),
                    ),
                    updatedAt = System.currentTimeMillis(),
                )
            } else {
                // Other devices pass through unchanged. So does the target device when it is
                // stopped or already holds text.
                device
            }
        },
    )
}
