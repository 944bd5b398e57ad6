package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import com.belnerel.liveassistant.domain.audio.UnifiedPlaybackScheduler
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem
import com.belnerel.liveassistant.domain.model.LivePlaybackStatus
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveDeviceStore(
    private val context: Context
) {
    private companion object

    private object Keys {
        val DEVICES_JSON = stringPreferencesKey("live_devices_json")
    }
    private val playbackScheduler = UnifiedPlaybackScheduler
    private val playbackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val progressJobs = mutableMapOf<String, Job>()
    private val transitionLocks = mutableMapOf<String, Mutex>()
    private val devicesFlow: Flow<List<LiveDeviceConfig>> = context.liveDeviceDataStore.data.map { prefs ->
        parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
    }

    /** Takes the next queue item under the device's transition lock, then plays it or schedules a cold round. */
    private suspend fun advancePlaybackQueue(
        deviceId: String,
        expectedAudioPath: String? = null,
        expectedText: String? = null
    ) {
        var nextItem: LivePlaybackQueueItem? = null
        // The per-device lock makes concurrent advances (completion, failure, skip) take queue
        // items one at a time, and the edit block makes the read and the write to the stored JSON
        // one atomic step.
        transitionMutex(deviceId).withLock {
            context.liveDeviceDataStore.edit { prefs ->
                nextItem = nextQueueItem(
                    prefs = prefs,
                    deviceId = deviceId,
                    expectedAudioPath = expectedAudioPath,
                    expectedText = expectedText
                )
            }
        }
        // When no item comes back, playback falls through to a cold round instead of stopping.
        nextItem?.let { next ->
            playQueueItem(deviceId, next)
        } ?: run {
            scheduleNextColdRound(deviceId)
        }
    }

    private suspend fun updatePlaybackStatus(
        deviceId: String,
        status: LivePlaybackStatus
    ) {
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            val updated = devices.map { device ->
                if (device.id != deviceId) {
                    device
                } else {
                    device.copy(
                        playbackState = device.playbackState.copy(
                            status = status,
                            updatedAt = System.currentTimeMillis()
                        ),
                        updatedAt = System.currentTimeMillis()
                    )
                }
            }
            prefs[Keys.DEVICES_JSON] = toJsonText(updated)
        }
    }

    private suspend fun playQueueItem(
        deviceId: String,
        item: LivePlaybackQueueItem
    ) {
        // A blank path or a missing file is skipped by advancing past it, the same as after a
        // completed item, so the device does not stall.
        if (item.audioPath.isBlank() || !File(item.audioPath).isFile) {
            advancePlaybackQueue(
                deviceId = deviceId,
                expectedAudioPath = item.audioPath,
                expectedText = item.text
            )
            return
        }
        // If the device is no longer stored, the source name falls back to an empty string.
        val selectedConfigId = devicesFlow
            .first()
            .firstOrNull { it.id == deviceId }
            ?.selectedConfigId
            .orEmpty()
        // valueOf throws on an unknown name, so an unrecognised stored scene type plays as
        // COLD_SCENE instead of failing.
        val sceneType = runCatching {
            LiveAudioSceneType.valueOf(item.sceneType)
        }.getOrDefault(LiveAudioSceneType.COLD_SCENE)
        LiveAudioPlaybackCoordinator.enqueue(
            LiveAudioPlaybackRequest(
                requestId = "device_${deviceId}_${item.id}_${System.currentTimeMillis()}",
                sceneType = sceneType,
                sourceName = selectedConfigId,
                text = item.text,
                localAudioPath = item.audioPath,
                onStarted = {
                    playbackScope.launch {
                        markPlaybackStarted(deviceId, item)
                        startProgressTracking(deviceId, item)
                    }
                },
                onCompleted = {
                    playbackScheduler.onPlaybackCompleted()
                    playbackScope.launch {
                        advancePlaybackQueue(
                            deviceId = deviceId,
                            expectedAudioPath = item.audioPath,
                            expectedText = item.text
                        )
                    }
                },
                onFailed = {
                    playbackScope.launch {
                        advancePlaybackQueue(
                            deviceId = deviceId,
                            expectedAudioPath = item.audioPath,
                            expectedText = item.text
                        )
                    }
                }
            )
        )
    }

    private suspend fun markPlaybackStarted(
        deviceId: String,
        item: LivePlaybackQueueItem
    ) {
        val snapshot = LiveAudioPlaybackCoordinator.snapshot()
        // A late onStarted for a request the coordinator has already moved past must not overwrite
        // the state of the current item.
        if (!snapshot.hasActiveRequest || snapshot.localAudioPath != item.audioPath || snapshot.text != item.text) {
            return
        }
        // The coordinator's duration is used when it is positive; otherwise the queue item's
        // stored duration is used.
        val actualDuration = LiveAudioPlaybackCoordinator.currentDurationSeconds().takeIf { it > 0 } ?: item.durationSeconds
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            val updated = devices.map { device ->
                if (device.id != deviceId || !device.isRunning) {
                    device
                } else {
                    device.copy(
                        playbackState = device.playbackState.copy(
                            status = LivePlaybackStatus.PLAYING,
                            moduleName = item.moduleName,
                            text = item.text,
                            sourcePackName = item.sourcePackName,
                            sourceLineNumber = item.sourceLineNumber,
                            sceneType = item.sceneType,
                            audioPath = item.audioPath,
                            audioUrl = item.audioUrl,
                            resolvedAudioUrl = item.resolvedAudioUrl,
                            elapsedSeconds = 0,
                            durationSeconds = actualDuration,
                            updatedAt = System.currentTimeMillis()
                        ),
                        updatedAt = System.currentTimeMillis()
                    )
                }
            }
            prefs[Keys.DEVICES_JSON] = toJsonText(updated)
        }
    }

    /** 播放启动后启动进度跟踪协程。 */
    private fun startProgressTracking(deviceId: String, item: LivePlaybackQueueItem) {
        // Cancelling first keeps at most one tracker per device, so an old item cannot keep
        // writing elapsed time.
        cancelProgressJob(deviceId)
        val job = playbackScope.launch {
            val startMs = System.currentTimeMillis()
            var lastProgress = 0
            while (true) {
                delay(200)
                val snapshot = LiveAudioPlaybackCoordinator.snapshot()
                if (!snapshot.hasActiveRequest || snapshot.localAudioPath != item.audioPath || snapshot.text != item.text) {
                    break
                }
                val elapsedMs = System.currentTimeMillis() - startMs
                // Elapsed time comes from the wall clock, not from counting ticks; for example,
                // 2600 ms gives 2 s.
                lastProgress = (elapsedMs / 1000).toInt().coerceAtLeast(0)
                context.liveDeviceDataStore.edit { prefs ->
                    val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
                    val updated = devices.map { device ->
                        if (device.id != deviceId) device else device.copy(
                            playbackState = device.playbackState.copy(
                                elapsedSeconds = lastProgress,
                                updatedAt = System.currentTimeMillis()
                            )
                        )
                    }
                    prefs[Keys.DEVICES_JSON] = toJsonText(updated)
                }
                // This checks the item's stored duration, not the coordinator's. With 30 it stops
                // once elapsed reaches 30; with 0 or less it runs until the coordinator's active
                // request no longer matches this item.
                if (item.durationSeconds > 0 && lastProgress >= item.durationSeconds) break
            }
        }
        // Callbacks run on IO threads, and the map is not thread-safe.
        synchronized(progressJobs) { progressJobs[deviceId] = job }
    }

    /**
     * Locks are created lazily, one per device, and are kept afterwards. The plain map needs
     * synchronized access.
     */
    private fun transitionMutex(deviceId: String): Mutex {
        return synchronized(transitionLocks) {
            transitionLocks.getOrPut(deviceId) { Mutex() }
        }
    }

}
