/*
 * Builds a DataStore edit that copies a coordinator playback snapshot into one device's stored
 * playback state and leaves other devices untouched. The devices JSON is parsed, the matching
 * entry is rewritten, and the list is serialized back under the same key.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belnerel.liveassistant.domain.model.LivePlaybackStatus
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import java.io.File

internal fun LiveDeviceStore.progressTrackingEdit(
    deviceId: String,
    snapshot: LiveAudioPlaybackCoordinator.PlaybackSnapshot,
): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[LiveDeviceStore.Keys.DEVICES_JSON] = toJsonText(
        parseDevices(preferences[LiveDeviceStore.Keys.DEVICES_JSON].orEmpty())
            .map { item ->
                if (item.id != deviceId) return@map item
                val playbackState = item.playbackState
                // Paused is checked first, so a snapshot with both flags set is stored as paused;
                // a snapshot with neither flag becomes idle.
                val status = when {
                    snapshot.isPaused -> LivePlaybackStatus.PAUSED
                    snapshot.isPlaying -> LivePlaybackStatus.PLAYING
                    else -> LivePlaybackStatus.IDLE
                }
                // A blank scene type or a duration of zero or less keeps the stored value. Next
                // text comes from the first queued item whose audio path names an existing file.
                item.copy(
                    playbackState = playbackState.copy(
                        status = status,
                        currentText = snapshot.text,
                        currentSceneType = snapshot.sceneType.ifBlank { playbackState.currentSceneType },
                        currentAudioPath = snapshot.localAudioPath,
                        progressSeconds = snapshot.positionSeconds,
                        durationSeconds = snapshot.durationSeconds.takeIf { it > 0 } ?: playbackState.durationSeconds,
                        nextText = playbackState.queue.firstOrNull { queueItem ->
                            queueItem.audioPath.isNotBlank() && File(queueItem.audioPath).isFile
                        }?.text.orEmpty(),
                        updatedAt = System.currentTimeMillis(),
                    ),
                    updatedAt = System.currentTimeMillis(),
                )
            }
    )
}
