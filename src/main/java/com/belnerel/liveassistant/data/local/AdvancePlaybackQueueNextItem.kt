/*
 * Advances one running device's playback when its current item finishes. The stored device list is
 * parsed, the matching device's playback state is rebuilt, and the whole list is written back into
 * the same preferences edit. nextQueueItem wraps this step and returns the item that moved in,
 * which advancePlaybackQueueNextItem hands out through selectedNext.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem
import com.belnerel.liveassistant.domain.model.LivePlaybackStatus
import java.io.File
import kotlin.jvm.internal.Ref

// Moves the first playable queued item into the current slot of the running device,
// or falls back to an idle cold-scene state when nothing playable is left in the queue.
internal suspend fun LiveDeviceStore.advancePlaybackQueueNextItem(
    preferences: MutablePreferences,
    deviceId: String,
    expectedAudioPath: String?,
    expectedText: String?,
    selectedNext: Ref.ObjectRef<LivePlaybackQueueItem?>
) {
    val devices = parseDevices(preferences[LiveDeviceStore.Keys.DEVICES_JSON].orEmpty())
    // Every device is mapped and re-serialized, so unchanged devices are written back as they
    // were. Only a running device with this deviceId can change.
    preferences[LiveDeviceStore.Keys.DEVICES_JSON] = devices.map { device ->
        if (device.id != deviceId || !device.isRunning) {
            device
        } else {
            val playback = device.playbackState
            // With a non-null expectedAudioPath, the step runs only if both the path and the text
            // still match the current slot. A null expectedText counts as empty, and a null
            // expectedAudioPath skips the check.
            if (
                expectedAudioPath != null &&
                    (
                        playback.currentAudioPath != expectedAudioPath ||
                            playback.currentText != expectedText.orEmpty()
                        )
            ) {
                device
            } else {
                // When finishedItem is non-null it goes in front of the history, and the result is
                // cut to 20, so with 20 stored entries the oldest one is dropped.
                val finishedItem = playback.toHistoryQueueItem()
                // An item is playable when its path is non-blank and names an existing regular
                // file. For example, the queue [blank, missing, C, D] gives nextIndex 2.
                val nextIndex = playback.queue.indexOfFirst {
                    it.audioPath.isNotBlank() && File(it.audioPath).isFile
                }
                if (nextIndex < 0) {
                    // Nothing is playable, so an empty list is passed in place of the queue,
                    // dropping any unplayable leftovers, and selectedNext stays unset.
                    device.copy(
                        playbackState = playback.copy(
                            LivePlaybackStatus.IDLE,
                            "冷场设置",
                            "",
                            "",
                            null,
                            "COLD_SCENE",
                            "",
                            "",
                            "",
                            0,
                            0,
                            "等待下一轮冷场",
                            emptyList(),
                            (listOfNotNull(finishedItem) + playback.history).take(20),
                            System.currentTimeMillis()
                        ),
                        updatedAt = System.currentTimeMillis()
                    )
                } else {
                    val next = playback.queue[nextIndex]
                    // This is the only place selectedNext is set, so it must start as null for
                    // callers to tell a stale or empty finish apart.
                    selectedNext.element = next
                    // drop(nextIndex + 1) discards next and every unplayable item before it. For
                    // [blank, missing, C, D] only D remains, and D's text is passed as the
                    // upcoming line.
                    device.copy(
                        playbackState = playback.copy(
                            LivePlaybackStatus.IDLE,
                            next.moduleName,
                            next.text,
                            next.sourcePackName,
                            next.sourceLineNumber,
                            next.sceneType,
                            next.audioPath,
                            next.audioUrl,
                            next.resolvedAudioUrl,
                            0,
                            next.durationSeconds,
                            playback.queue
                                .drop(nextIndex + 1)
                                .firstOrNull { it.audioPath.isNotBlank() && File(it.audioPath).isFile }
                                ?.text
                                .orEmpty(),
                            playback.queue.drop(nextIndex + 1),
                            (listOfNotNull(finishedItem) + playback.history).take(20),
                            System.currentTimeMillis()
                        ),
                        updatedAt = System.currentTimeMillis()
                    )
                }
            }
        }
    }.let(::toJsonText)
}

/**
 * The item advancePlaybackQueueNextItem moves into the current slot, or null when the finish was
 * stale or nothing playable is left.
 */
internal suspend fun LiveDeviceStore.nextQueueItem(
    prefs: MutablePreferences,
    deviceId: String,
    expectedAudioPath: String?,
    expectedText: String?,
): LivePlaybackQueueItem? {
    // Also null when no device has deviceId or that device is not running, because selectedNext is
    // then never set.
    val selectedNext = Ref.ObjectRef<LivePlaybackQueueItem?>()
    advancePlaybackQueueNextItem(prefs, deviceId, expectedAudioPath, expectedText, selectedNext)
    return selectedNext.element
}
