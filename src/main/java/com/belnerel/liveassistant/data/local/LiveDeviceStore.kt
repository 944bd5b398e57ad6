package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.audio.UnifiedPlaybackScheduler
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LivePlaybackDeviceType
import com.belnerel.liveassistant.domain.model.LivePlaybackStatus
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex

// Keeps the saved live devices and runs the background loop that drives playback on Android devices.
class LiveDeviceStore(private val context: Context) {
    private companion object {
        const val COLD_ROUND_INTERVAL_MS = 5_000L
    }

    private val catalogStore = DirectorConfigCatalogStore(context.applicationContext)
    val playbackScheduler = UnifiedPlaybackScheduler()
    private val runtimeInstructionStore = RuntimeInstructionStore(context.applicationContext)
    private val playbackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val progressJobs = mutableMapOf<String, Job>()
    private val coldLoopJobs = mutableMapOf<String, Job>()
    private val scheduledBroadcastJobs = mutableMapOf<String, Job>()
    private val transitionLocks = mutableMapOf<String, Mutex>()

    private object Keys {
        val DEVICES_JSON = stringPreferencesKey("live_devices_json")
    }

    @Volatile
    private var runtimeWatchdog: Job? = null

    fun ensurePlaybackRuntime() {
        synchronized(this) {
            // The check and launch happen under one lock, so concurrent callers start at most one
            // watchdog. Later calls do nothing while it is active.
            if (runtimeWatchdog?.isActive == true) return
            // Every 500 ms: once a running Android device has stayed silent for 1.5 s,
            // replay its current item or move on in its queue.
            runtimeWatchdog = playbackScope.launch {
                var silentRunningSince = 0L
                while (isActive) {
                    if (LiveAudioPlaybackCoordinator.snapshot().hasActiveRequest) {
                        silentRunningSince = 0L
                    } else {
                        // Only the first matching device is handled per tick. Other running
                        // Android devices wait until it pauses, finishes or plays.
                        val running = devicesFlow.first().firstOrNull { device ->
                            device.isRunning &&
                                device.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP &&
                                device.playbackState.status != LivePlaybackStatus.PAUSED &&
                                device.playbackState.status != LivePlaybackStatus.FINISHED
                        }
                        if (running == null) {
                            silentRunningSince = 0L
                        } else {
                            val now = System.currentTimeMillis()
                            // The first silent tick only starts the clock. Acting therefore takes
                            // at least two ticks, about 1.5 to 2 s of silence at the 500 ms poll.
                            if (silentRunningSince == 0L) {
                                silentRunningSince = now
                            } else if (now - silentRunningSince >= 1_500L) {
                                val playback = running.playbackState
                                val currentQueueItem = playback.toCurrentQueueItem()
                                // The current item is replayed only if its file still exists on
                                // disk. Otherwise the queue is advanced.
                                if (currentQueueItem != null && currentQueueItem.audioPath.isNotBlank() && File(currentQueueItem.audioPath).isFile) {
                                    playQueueItem(running.id, currentQueueItem)
                                } else if (playback.queue.isNotEmpty()) {
                                    advancePlaybackQueue(running.id)
                                }
                                // The clock resets even when neither branch acted, such as a
                                // missing file with an empty queue. The next attempt then waits
                                // another full 1.5 s instead of retrying every tick.
                                silentRunningSince = 0L
                            }
                        }
                    }
                    delay(500)
                }
            }
        }
    }

    val devicesFlow: Flow<List<LiveDeviceConfig>> = context.getLiveDeviceDataStore().data.map { preferences ->
        parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
    }

    private val gatewayBackendClient by lazy { BossBackendClient() }

    suspend fun saveDevices(devices: List<LiveDeviceConfig>) {
        context.getLiveDeviceDataStore().edit { preferences ->
            preferences[Keys.DEVICES_JSON] = toJsonText(devices)
        }
    }

    suspend fun upsertDevice(device: LiveDeviceConfig) {
        // The read and write happen inside one edit transaction, so concurrent upserts and deletes
        // do not overwrite each other.
        context.getLiveDeviceDataStore().edit { preferences ->
            val current = parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
            // An existing id keeps its list position. A new device is put first. Both get a fresh
            // updatedAt.
            val updated = if (current.any { it.id == device.id }) {
                current.map { existing ->
                    if (existing.id == device.id) device.copy(updatedAt = System.currentTimeMillis()) else existing
                }
            } else {
                listOf(device.copy(updatedAt = System.currentTimeMillis())) + current
            }
            preferences[Keys.DEVICES_JSON] = toJsonText(updated)
        }
    }

    suspend fun deleteDevice(deviceId: String) {
        context.getLiveDeviceDataStore().edit { preferences ->
            val current = parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
            // An unknown id leaves the list unchanged, but it is still written back.
            preferences[Keys.DEVICES_JSON] = toJsonText(current.filterNot { it.id == deviceId })
        }
    }

}
