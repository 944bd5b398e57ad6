/*
 * Persists live playback devices in a Preferences DataStore and drives on-device director playback
 * for Android app devices. Every mutating method reads the stored list with parseDevices, rewrites
 * the matching entries inside one edit transaction, and writes it back with toJsonText, so each
 * write also normalises the stored records. Playback starts in startDirectorPlayback, which checks
 * the device and config, orders a cold-scene round and plays its first item. From then on,
 * coordinator callbacks call advancePlaybackQueue, which pops the next item under a per-device
 * Mutex or schedules a delayed refillColdRound. Per-device jobs for progress tracking, cold
 * refills and scheduled broadcasts are kept in maps guarded by synchronized blocks, and a watchdog
 * loop restarts devices that stay silent.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.FormalDirectorSyncRepository
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheManifest
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import com.belnerel.liveassistant.data.remote.dto.DirectorRuntimeStatus
import com.belnerel.liveassistant.data.remote.dto.FormalServerSyncState
import com.belnerel.liveassistant.domain.audio.DirectorVoiceReadiness
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionExecutionRuntimeRegistry
import com.belnerel.liveassistant.domain.audio.UnifiedPlaybackScheduler
import com.belnerel.liveassistant.domain.audio.UnifiedPlaybackTaskFactory
import com.belnerel.liveassistant.domain.model.DevicePlaybackCapabilities
import com.belnerel.liveassistant.domain.model.DeviceTerminalType
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsPlayMode
import com.belnerel.liveassistant.domain.model.FormalAudioManifestAssetStatus
import com.belnerel.liveassistant.domain.model.HardwareAiServiceProvider
import com.belnerel.liveassistant.domain.model.LicenseKeyConfig
import com.belnerel.liveassistant.domain.model.LicenseKeyType
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LiveDeviceStatus
import com.belnerel.liveassistant.domain.model.LivePlaybackDeviceType
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem
import com.belnerel.liveassistant.domain.model.LivePlaybackState
import com.belnerel.liveassistant.domain.model.LivePlaybackStatus
import com.belnerel.liveassistant.domain.model.UnifiedTaskType
import com.belnerel.liveassistant.service.DirectorPlaybackService
import com.belnerel.liveassistant.ui.live.LiveAudioFileCache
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Declared at top level so every LiveDeviceStore instance shares one DataStore for this file name,
 * because DataStore does not allow two active instances on the same file. clearDevices wipes this
 * whole file, not only the device key.
 */
internal val Context.liveDeviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "live_device_store")

/**
 * Keeps the saved live devices and runs the background loop that drives playback on Android
 * devices. The device list is one JSON string in DataStore; every update rewrites the whole list
 * and changes only the device whose id matches. Admin broadcasts go to Android app devices through
 * LiveAudioPlaybackCoordinator.
 */
class LiveDeviceStore(internal val context: Context) {
    // Holds the timing constant shared by the cold-refill scheduling below.
    private companion object {
        /**
         * Delay in milliseconds between a device's queue running dry and the next cold refill.
         * With 5_000, a device whose last item finishes at t waits until t+5 s before
         * refillColdRound builds and plays a new round.
         */
        const val COLD_ROUND_INTERVAL_MS = 5_000L
    }

    // Supplies the current config id and the catalog records that startDirectorPlayback and
    // activeCatalogConfig check for an ACTIVE lifecycle. The application context is used so the
    // store does not hold on to an activity.
    private val catalogStore = DirectorConfigCatalogStore(context.applicationContext)
    // Public scheduler that is reset and refilled with COLD_SCENE tasks on each local start and
    // told of completions through onPlaybackCompleted. Its task order matches the ordered queue
    // written to DataStore.
    val playbackScheduler = UnifiedPlaybackScheduler()
    // Used at start to bind the device's active runtime instruction to its live session, and on
    // stop to clear the device's current instruction.
    private val runtimeInstructionStore = RuntimeInstructionStore(context.applicationContext)
    // SupervisorJob keeps one failing child, such as a progress loop or a broadcast loop, from
    // cancelling its siblings. The scope is never cancelled in this class, so its jobs live as
    // long as the store or until cancelled one by one.
    private val playbackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Progress tracker per device id. There is at most one entry per device, and every access is
    // inside synchronized on this map because callers run on IO threads.
    private val progressJobs = mutableMapOf<String, Job>()
    // Pending cold-refill job per device id. scheduleNextColdRound keeps at most one active job
    // per device, and stopDirectorPlayback removes it.
    private val coldLoopJobs = mutableMapOf<String, Job>()
    // Scheduled-broadcast loop per device id. Starting a new loop always cancels and replaces the
    // previous one for that device.
    private val scheduledBroadcastJobs = mutableMapOf<String, Job>()
    // One Mutex per device id, created lazily by transitionMutex. Two completion callbacks for the
    // same device therefore cannot pop its queue at the same time, while different devices never
    // wait on each other.
    private val transitionLocks = mutableMapOf<String, Mutex>()

    // DataStore keys used by this store.
    internal object Keys {
        // The only key written here. It holds the whole device list as one JSON array text.
        val DEVICES_JSON = stringPreferencesKey("live_devices_json")
    }

    // Volatile so the quick isActive check sees a job set from another thread. The check and the
    // launch both sit inside synchronized(this), so two callers cannot start two watchdogs.
    @Volatile
    private var runtimeWatchdog: Job? = null

    // Idempotent starter for the silence watchdog: it returns early while the previous watchdog
    // job is still active, and launches a new one once it has finished or been cancelled.
    fun ensurePlaybackRuntime() {
        synchronized(this) {
            if (runtimeWatchdog?.isActive == true) return
            // Every 500 ms: once a running Android device has stayed silent for 1.5 s,
            // replay its current item or move on in its queue.
            runtimeWatchdog = playbackScope.launch {
                // Zero means no silent period is being timed. The first silent tick only records
                // the time, so with 500 ms ticks, silence beginning at t=0 is noticed at 0 and
                // acted on at the 1,500 ms tick.
                var silentRunningSince = 0L
                while (isActive) {
                    // Any active coordinator request counts as sound, whichever device it belongs
                    // to, and resets the timer.
                    if (LiveAudioPlaybackCoordinator.snapshot().hasActiveRequest) {
                        silentRunningSince = 0L
                    } else {
                        // Only the first matching device in stored order is watched on each tick.
                        // Other running devices are looked at only once that one stops matching.
                        val running = devicesFlow.first().firstOrNull { device ->
                            device.isRunning &&
                                device.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP &&
                                device.playbackState.status != LivePlaybackStatus.PAUSED &&
                                device.playbackState.status != LivePlaybackStatus.FINISHED
                        }
                        // With no running Android device, the timer is cleared so a device that
                        // starts later gets a full 1.5 s grace period.
                        if (running == null) {
                            silentRunningSince = 0L
                        } else {
                            // Wall-clock milliseconds, so a system clock change can shorten or
                            // lengthen the measured silence.
                            val now = System.currentTimeMillis()
                            if (silentRunningSince == 0L) {
                                silentRunningSince = now
                            } else if (now - silentRunningSince >= 1_500L) {
                                val playback = running.playbackState
                                val currentQueueItem = playback.toCurrentQueueItem()
                                // The stored current item is replayed only when its file still
                                // exists on disk. Otherwise the queue is advanced, and a device
                                // with a blank current text and an empty queue is left alone apart
                                // from the timer reset.
                                if (currentQueueItem != null && currentQueueItem.audioPath.isNotBlank() && File(currentQueueItem.audioPath).isFile) {
                                    playQueueItem(running.id, currentQueueItem)
                                } else if (playback.queue.isNotEmpty()) {
                                    advancePlaybackQueue(running.id)
                                }
                                // Resetting after acting means another recovery needs a further
                                // 1.5 s of silence, which gives the replayed request time to
                                // register as active.
                                silentRunningSince = 0L
                            }
                        }
                    }
                    // Polling interval of the watchdog. Each tick reads the coordinator snapshot
                    // and, when silent, one snapshot of the device list.
                    delay(500)
                }
            }
        }
    }

    // Emits a freshly parsed list on every DataStore change. Methods here take first() as a
    // one-shot snapshot, which may be stale by the time it is used, so every write re-reads the
    // list inside its own edit instead.
    val devicesFlow: Flow<List<LiveDeviceConfig>> = context.liveDeviceDataStore.data.map { preferences ->
        parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
    }

    // Created on the first gateway start or stop call and reused afterwards.
    private val gatewayBackendClient: BossBackendClient by lazy { BossBackendClient() }

    // Replaces the stored list exactly as given. It does not stamp updatedAt and does not remove
    // duplicate ids.
    suspend fun saveDevices(devices: List<LiveDeviceConfig>) {
        context.liveDeviceDataStore.edit { preferences ->
            preferences[Keys.DEVICES_JSON] = toJsonText(devices)
        }
    }

    // Inside one edit it replaces every entry with the same id, or puts a new device at the front
    // of the list. Either way updatedAt is set to the write time, overriding whatever the caller
    // passed.
    suspend fun upsertDevice(device: LiveDeviceConfig) {
        context.liveDeviceDataStore.edit { preferences ->
            val current = parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
            // An id match replaces the entry in its current position, so the order of existing
            // devices does not change.
            val updated = if (current.any { it.id == device.id }) {
                current.map { existing ->
                    if (existing.id == device.id) device.copy(updatedAt = System.currentTimeMillis()) else existing
                }
            } else {
                // New devices are prepended, so the newest device comes first in devicesFlow.
                listOf(device.copy(updatedAt = System.currentTimeMillis())) + current
            }
            preferences[Keys.DEVICES_JSON] = toJsonText(updated)
        }
    }

    // Removes every entry with this id. An unknown id still rewrites the list, which drops records
    // that parseDevices filters out, namely those with a blank id or name.
    suspend fun deleteDevice(deviceId: String) {
        context.liveDeviceDataStore.edit { preferences ->
            val current = parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
            preferences[Keys.DEVICES_JSON] = toJsonText(current.filterNot { it.id == deviceId })
        }
    }

    // Repoints both the selected and the last successful config id from old to new. The returned
    // count covers devices touched, and a device where both fields match is counted once. Names,
    // platform and room fields are left as they were.
    suspend fun migrateConfigId(oldConfigId: String, newConfigId: String): Int {
        var affected = 0
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            prefs[Keys.DEVICES_JSON] = toJsonText(
                devices.map { device ->
                    val selectedMatched = device.selectedConfigId == oldConfigId
                    // Both ids are checked separately, so a device that selected another config
                    // but last succeeded with the old one is still migrated.
                    val lastMatched = device.lastSuccessfulConfigId == oldConfigId
                    // The counter is a local var captured by the edit lambda and read only after
                    // edit returns.
                    if (selectedMatched || lastMatched) affected++
                    device.copy(
                        selectedConfigId = if (selectedMatched) newConfigId else device.selectedConfigId,
                        lastSuccessfulConfigId = if (lastMatched) newConfigId else device.lastSuccessfulConfigId
                    )
                }
            )
        }
        // The count of devices whose selected or last successful id matched the old config id.
        return affected
    }

    // Only a matching selected config counts; a last successful reference to the config is
    // cleared too, since parsing refills a blank selection from it.
    suspend fun clearConfigReference(configId: String): Int {
        // Counts only devices whose selected config matched.
        var affected = 0
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            prefs[Keys.DEVICES_JSON] = toJsonText(
                devices.map { device ->
                    if (device.selectedConfigId == configId) {
                        // Incremented once per device whose selection pointed at the config.
                        affected++
                        val lastMatched = device.lastSuccessfulConfigId == configId
                        // With selected=A and last=A, all eight fields become blank. With
                        // selected=A and last=B, the last-successful fields keep B, and the next
                        // parse refills the blank selection from B.
                        device.copy(
                            selectedConfigId = "",
                            selectedConfigName = "",
                            selectedPlatformName = "",
                            selectedRoomName = "",
                            lastSuccessfulConfigId = if (lastMatched) "" else device.lastSuccessfulConfigId,
                            lastSuccessfulConfigName = if (lastMatched) "" else device.lastSuccessfulConfigName,
                            lastSuccessfulPlatformName = if (lastMatched) "" else device.lastSuccessfulPlatformName,
                            lastSuccessfulRoomName = if (lastMatched) "" else device.lastSuccessfulRoomName
                        )
                    } else if (device.lastSuccessfulConfigId == configId) {
                        // This device is not counted in the return value, even though its stored
                        // record changes.
                        device.copy(lastSuccessfulConfigId = "", lastSuccessfulConfigName = "", lastSuccessfulPlatformName = "", lastSuccessfulRoomName = "")
                    } else {
                        // Devices that reference neither field are written back unchanged.
                        device
                    }
                }
            )
        }
        return affected
    }

    // Only status and updatedAt change. Playback state, usage counters and running jobs are
    // untouched, so marking a device OFFLINE here does not stop its audio.
    suspend fun updateDeviceStatus(deviceId: String, status: LiveDeviceStatus) {
        context.liveDeviceDataStore.edit { prefs ->
            val current = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            val updated = current.map {
                if (it.id == deviceId) {
                    it.copy(
                        status = status,
                        updatedAt = System.currentTimeMillis()
                    )
                } else {
                    it
                }
            }
            prefs[Keys.DEVICES_JSON] = toJsonText(updated)
        }
    }

    // runCatching turns both the missing-device error and the terminal-type require into a failed
    // Result. Both throw inside the edit transform, so DataStore writes nothing.
    suspend fun saveDesiredHardwareAiServiceProvider(
        deviceId: String,
        provider: HardwareAiServiceProvider
    ): Result<Unit> = runCatching {
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            val device = devices.firstOrNull { it.id == deviceId }
                ?: error("设备不存在")
            // Only LEGACY_EXTERNAL_A terminals accept this setting. Any other type throws an
            // IllegalArgumentException that ends up in the Result.
            require(device.terminalType == DeviceTerminalType.LEGACY_EXTERNAL_A) { "当前终端不支持此旧版服务商设置" }
            // One timestamp is shared, so providerConfiguredAt always equals updatedAt.
            val updatedAt = System.currentTimeMillis()
            // providerRestartRequired is true whenever the desired provider differs from the one
            // last acknowledged, including when none was ever acknowledged, because null differs
            // from any provider.
            prefs[Keys.DEVICES_JSON] = toJsonText(
                devices.map { item ->
                    if (item.id == deviceId) {
                        // Only the desired provider and the timestamps change here. The current
                        // provider changes only through
                        // acknowledgeHardwareAiServiceProviderRestart.
                        item.copy(
                            desiredAiServiceProvider = provider,
                            providerRestartRequired = item.currentAiServiceProvider != provider,
                            providerConfiguredAt = updatedAt,
                            updatedAt = updatedAt
                        )
                    } else {
                        item
                    }
                }
            )
        }
    }

    // Confirms that a restarted LEGACY_EXTERNAL_A device now runs the provider saved as desired. A
    // mismatch, an unknown device or another terminal type throws inside the edit, so nothing is
    // written and the Result is a failure.
    suspend fun acknowledgeHardwareAiServiceProviderRestart(
        deviceId: String,
        provider: HardwareAiServiceProvider
    ): Result<Unit> = runCatching {
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            val target = devices.firstOrNull { it.id == deviceId }
                ?: error("设备不存在")
            // Same terminal restriction as saving the desired provider.
            require(target.terminalType == DeviceTerminalType.LEGACY_EXTERNAL_A) { "当前终端不支持此旧版服务商确认" }
            // Guards against confirming a provider other than the one last saved. For example,
            // saving B and then acknowledging A fails and leaves the restart flag set.
            require(target.desiredAiServiceProvider == provider) { "设备确认的服务商与已保存选择不一致" }
            // One timestamp keeps providerActivatedAt and updatedAt equal for this
            // acknowledgement.
            val now = System.currentTimeMillis()
            // Record the confirmed provider on the matching device and clear its pending restart
            val updated = devices.map { device ->
                if (device.id != deviceId) return@map device
                // After this, current equals desired, which is the state in which
                // saveDesiredHardwareAiServiceProvider would compute false for a restart.
                device.copy(
                    currentAiServiceProvider = provider,
                    providerRestartRequired = false,
                    providerActivatedAt = now,
                    updatedAt = now
                )
            }
            // Written inside the same edit that checked the preconditions, so the check and the
            // update see the same stored data.
            prefs[Keys.DEVICES_JSON] = toJsonText(updated)
        }
    }

    // Starts with whatever config the catalog marks as current. The three-argument overload still
    // checks that this id is ACTIVE and matches the device's selection.
    suspend fun startDirectorPlayback(
        deviceId: String,
        backendSettings: BossBackendSettings? = null
    ): Result<Unit> {
        // A null current id in the catalog ends the call with a failed Result before any device is
        // looked at.
        val configId = catalogStore.catalogFlow.first().currentConfigId
            ?: return Result.failure(IllegalStateException("当前没有可用导播配置"))
        // The backend settings are passed through unchanged, and a null value fails in the
        // overload.
        return startDirectorPlayback(deviceId, configId, backendSettings)
    }

    // Checks run in order: backend settings, device existence, Android type and canStartDirector,
    // a catalog record, the device's selection, a previewed voice and a non-empty cold queue. The
    // first check that fails returns a failed Result, and nothing is stopped, reset or written
    // until all of them pass.
    suspend fun startDirectorPlayback(
        deviceId: String,
        configId: String,
        backendSettings: BossBackendSettings?
    ): Result<Unit> {
        // The local playback path still requires backend settings, even though the audio it plays
        // is read from local files.
        if (backendSettings == null) {
            return Result.failure(IllegalStateException("后端设置不可用"))
        }
        // Both the base URL and the token must be non-blank. Whitespace-only values count as
        // blank.
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            return Result.failure(IllegalStateException("请先到后端联调测试页登录并配置 Base URL"))
        }

        // The device is read from a snapshot of the flow here. The actual state change happens
        // later in its own edit.
        val device = devicesFlow.first().firstOrNull { it.id == deviceId }
            ?: return Result.failure(IllegalStateException("设备不存在"))

        // Local start is limited to ANDROID_APP devices. Hardware terminals go through
        // startGatewayDirector instead.
        val canStart = supportsLocalAndroidPlayback(device) && device.canStartDirector()
        if (!canStart) {
            return Result.failure(IllegalStateException("设备当前不满足开始导播条件"))
        }

        val catalog = catalogStore.catalogFlow.first()
        // resolveCatalogStartRecord also requires the id to be the catalog's current id. An ACTIVE
        // config that is not current therefore fails with the same message as a missing one.
        val requestedConfig = resolveCatalogStartRecord(catalog, configId)?.config
            ?: return Result.failure(IllegalStateException("当前没有可用导播配置"))
        // The device must have selected this same config beforehand. Starting does not change the
        // selection.
        if (device.selectedConfigId != requestedConfig.id) {
            return Result.failure(IllegalStateException("当前配置与设备选择不一致，请重新选择配置"))
        }

        val config = requestedConfig
        val applicationContext = context.applicationContext
        val basicSettingsStore = DirectorBasicSettingsStore(applicationContext)
        // Voice settings are kept per config id. Missing settings give the readiness check a blank
        // voice id, a blank previewed id and a preview time of zero.
        val basicSettings = basicSettingsStore.settingsFlow.first().firstOrNull { it.configId == config.id }
        val selectedVoiceId = basicSettings?.voiceId.orEmpty()
        val hasPreviewed = DirectorVoiceReadiness.isSelectedAndPreviewed(
            voiceId = selectedVoiceId,
            previewedVoiceId = basicSettings?.voicePreviewedVoiceId.orEmpty(),
            previewedAt = basicSettings?.voicePreviewedAt ?: 0L
        )
        if (!hasPreviewed) {
            return Result.failure(IllegalStateException("请先在“我的 → 声音与音色”选择并试听当前配置的声音"))
        }

        // The selected voice matters only in the local formal audio pack branch, where assets are
        // filtered by speaker id.
        val playableColdSceneQueue = buildPlayableColdQueue(
            deviceConfig = config,
            selectedVoiceId = selectedVoiceId
        )
        if (playableColdSceneQueue.isEmpty()) {
            return Result.failure(IllegalStateException("当前配置没有可播放的冷场固定音频，请先完成话术与音频准备"))
        }

        val ttsModuleStore = DirectorTtsModuleStore(applicationContext)
        val ttsModules = ttsModuleStore.modulesFlow(config.id).first()
        // The optional cold_scene module supplies the play mode and interruptibility. Without it
        // the mode is null, which orderColdQueueItems shuffles, and every task is created as
        // interruptible.
        val coldSceneModule = ttsModules.firstOrNull { it.moduleKey == "cold_scene" }
        // An empty previousText moves the first item to the end only when that item's text is also
        // empty.
        val orderedQueue = orderColdQueue(
            round = playableColdSceneQueue,
            playMode = coldSceneModule?.playMode,
            previousText = ""
        )
        // Reset drops tasks left over from any earlier run before the new round is enqueued in the
        // same order as the stored queue.
        playbackScheduler.reset()
        orderedQueue.forEach { item ->
            playbackScheduler.enqueue(
                UnifiedPlaybackTaskFactory.buildFromAsset(
                    configId = config.id,
                    assetLocalPath = item.audioPath,
                    speechItemId = item.id,
                    audioAssetId = item.id,
                    displayText = item.text,
                    taskType = UnifiedTaskType.COLD_SCENE,
                    interruptible = coldSceneModule == null || coldSceneModule.canBeInterrupted
                )
            )
        }

        // Only an instruction active for both this device and this config is bound to the new live
        // session.
        runtimeInstructionStore.getActiveForDevice(deviceId, config.id)?.let { activeInstruction ->
            runtimeInstructionStore.bindLiveSession(activeInstruction.instructionId, deviceId)
        }
        // The broadcast loop is cancelled before the player is released, so an old loop cannot
        // enqueue a promotion between the stop and the new start. releaseDevicePlayer stops the
        // shared coordinator, not one device's player.
        cancelScheduledBroadcasts(deviceId)
        releaseDevicePlayer(deviceId)
        // This device's stored volume and mute flag are applied before its first item is queued.
        LiveAudioPlaybackCoordinator.setOutputLevel(device.volume, device.muted)

        // The stored device state starts from the ordered queue, matching the scheduler order
        val firstQueueItem = orderedQueue.first()
        // The rest of the ordered round becomes the stored queue, and the first item is played
        // directly below.
        val nextQueue = orderedQueue.drop(1)
        // One timestamp is handed to the stored-state transform, so the values it writes for this
        // start share the same time.
        val now = System.currentTimeMillis()
        // directorPlaybackEdit returns the transform that writes the started playback state for
        // this device.
        context.liveDeviceDataStore.edit(
            directorPlaybackEdit(deviceId, now, config, firstQueueItem, nextQueue)
        )

        // The device state is written as RUNNING before the service starts and the first item
        // plays.
        DirectorPlaybackService.start(context)
        playQueueItem(deviceId, firstQueueItem)
        // The broadcast loop starts last, after the running state is stored. It stops on its own
        // once the device is no longer running or selects another config.
        startScheduledBroadcasts(deviceId, config.id)
        return Result.success(Unit)
    }

    // Cancels the device's jobs and player first, then folds the session into today's usage, marks
    // the device ONLINE with a FINISHED and emptied playback state, and stops the foreground
    // service unless another Android device is still running.
    suspend fun stopDirectorPlayback(deviceId: String) {
        val stoppedAt = System.currentTimeMillis()
        // The pending refill is cancelled before the player stops, so a refill due in the same
        // moment cannot start a new round after the stop.
        cancelColdLoopJob(deviceId)
        cancelScheduledBroadcasts(deviceId)
        RuntimeInstructionExecutionRuntimeRegistry.stopSession(deviceId)
        releaseDevicePlayer(deviceId)
        context.liveDeviceDataStore.edit { preferences ->
            val devices = parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
            val updated = devices.map { device ->
                if (device.id != deviceId) return@map device
                // Usage is computed at the captured stop time. Minutes are derived by integer
                // division, so 359 seconds stores 5 minutes.
                val activeSeconds = device.effectiveUsedSeconds(stoppedAt)
                val activeKey = device.currentUsageDateKey(stoppedAt)
                // activeSessionStartedAt is reset to zero, which is the value this store writes
                // when no session is open.
                device.copy(
                    status = LiveDeviceStatus.ONLINE,
                    todayUsedMinutes = (activeSeconds / 60L).toInt(),
                    usageDateKey = activeKey,
                    todayUsedSeconds = activeSeconds,
                    activeSessionStartedAt = 0L,
                    playbackState = device.playbackState.copy(
                        status = LivePlaybackStatus.FINISHED,
                        currentModuleName = "",
                        currentText = "",
                        currentSourcePackName = "",
                        currentAudioPath = "",
                        currentAudioUrl = "",
                        currentResolvedAudioUrl = "",
                        progressSeconds = 0,
                        durationSeconds = 0,
                        nextText = "",
                        queue = emptyList(),
                        currentSourceLineNumber = null,
                        updatedAt = System.currentTimeMillis(),
                    ),
                    updatedAt = System.currentTimeMillis(),
                )
            }
            preferences[Keys.DEVICES_JSON] = toJsonText(updated)
        }
        // Cleared after the DataStore write, so the stored device is already FINISHED when the
        // instruction store forgets it.
        runtimeInstructionStore.clearCurrent(deviceId)
        // Keep the playback service alive while another app-played device is still running.
        val remainingRunning = devicesFlow.first().any { dev ->
            dev.id != deviceId &&
                dev.isRunning &&
                dev.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP
        }
        // The running check reads the list after this device's write, so the stopped device has
        // already been marked ONLINE.
        if (!remainingRunning) {
            DirectorPlaybackService.stop(context)
        }
    }

    // Unlike the local start, no catalog, voice or Android checks run here. The backend is asked
    // to start using the trimmed MAC, and the device is marked RUNNING only when the backend
    // reports it running.
    suspend fun startGatewayDirector(
        deviceId: String,
        configId: String,
        backendSettings: BossBackendSettings?,
    ): Result<DirectorRuntimeStatus> {
        if (backendSettings == null) return Result.failure(IllegalStateException("后端设置不可用"))
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            return Result.failure(IllegalStateException("请先到后端联调测试页登录并配置 Base URL"))
        }
        val device = devicesFlow.first().firstOrNull { it.id == deviceId }
            ?: return Result.failure(IllegalStateException("设备不存在"))
        // Surrounding whitespace is trimmed, so a MAC made only of spaces counts as blank.
        val mac = device.hardwareMacAddress.trim()
        if (mac.isBlank()) {
            return Result.failure(IllegalStateException("硬件设备未填写 MAC，无法经 Gateway 启动"))
        }
        val result = gatewayBackendClient.startGatewayDirector(
            baseUrl = backendSettings.baseUrl,
            token = backendSettings.token,
            configId = configId,
            deviceMac = mac,
        )
        // getOrThrow cannot throw here, because isSuccess is checked first. A successful response
        // with running=false leaves the stored status unchanged.
        if (result.isSuccess && result.getOrThrow().running) {
            updateDeviceStatus(deviceId, LiveDeviceStatus.RUNNING)
        }
        return result
    }

    // The stop request is sent by config id alone. The device id is used only to mark ONLINE once
    // the backend reports not running, and an unknown id just rewrites the list unchanged.
    suspend fun stopGatewayDirector(
        deviceId: String,
        configId: String,
        backendSettings: BossBackendSettings?,
    ): Result<DirectorRuntimeStatus> {
        if (backendSettings == null) return Result.failure(IllegalStateException("后端设置不可用"))
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            return Result.failure(IllegalStateException("请先到后端联调测试页登录并配置 Base URL"))
        }
        val result = gatewayBackendClient.stopGatewayDirector(
            baseUrl = backendSettings.baseUrl,
            token = backendSettings.token,
            configId = configId,
        )
        // Only a confirmed stopped state changes the stored status. A failed call or a
        // still-running reply leaves it unchanged.
        if (result.isSuccess && !result.getOrThrow().running) {
            updateDeviceStatus(deviceId, LiveDeviceStatus.ONLINE)
        }
        return result
    }

    // The stored status follows the coordinator. If pauseCurrent reports nothing was paused,
    // nothing is written.
    suspend fun pausePlayback(deviceId: String) {
        if (LiveAudioPlaybackCoordinator.pauseCurrent()) {
            updatePlaybackStatus(deviceId, LivePlaybackStatus.PAUSED)
        }
    }

    // Written as PLAYING only when the coordinator reports that it resumed something.
    suspend fun resumePlayback(deviceId: String) {
        if (LiveAudioPlaybackCoordinator.resumeCurrent()) {
            updatePlaybackStatus(deviceId, LivePlaybackStatus.PLAYING)
        }
    }

    // The current path and text are read before the player is released, so advancePlaybackQueue
    // can match them against the item being skipped.
    suspend fun skipCurrentPlayback(deviceId: String) {
        val status = devicesFlow.first()
            .firstOrNull { it.id == deviceId }
            ?.playbackState
        // Cancels the progress tracker and stops the shared coordinator before the next item is
        // chosen.
        releaseDevicePlayer(deviceId)
        advancePlaybackQueue(
            deviceId = deviceId,
            expectedAudioPath = status?.currentAudioPath,
            expectedText = status?.currentText
        )
    }

    // A volume of 150 is stored as 100, unmuted. A volume of 0 on a device at 40 keeps 40, sets
    // muted and tells the coordinator level 0, muted. preMuteVolume always ends equal to the
    // stored volume.
    suspend fun updateDeviceVolume(deviceId: String, volume: Int) {
        val safeVolume = volume.coerceIn(0, 100)
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty()).map { device ->
                if (device.id == deviceId) {
                    // A volume of 0 mutes the device and keeps the last audible volume
                    val muted = safeVolume == 0
                    // The coordinator is called inside the edit transform, so the audible level
                    // changes before the write commits, and it still changes if the write later
                    // fails.
                    if (device.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP) {
                        LiveAudioPlaybackCoordinator.setOutputLevel(safeVolume, muted)
                    }
                    // Coercing to at least 1 means a stored 0 from an older record comes back as 1
                    // when muting.
                    val volumeToStore = if (muted) device.volume.coerceAtLeast(1) else safeVolume
                    device.copy(
                        volume = volumeToStore,
                        preMuteVolume = volumeToStore,
                        muted = muted,
                        updatedAt = System.currentTimeMillis(),
                    )
                } else {
                    device
                }
            }
            prefs[Keys.DEVICES_JSON] = toJsonText(devices)
        }
    }

    // Unmuting restores preMuteVolume held to 1..100, so preMuteVolume 40 with muted=false stores
    // and plays 40. Muting keeps the current volume, at least 1, and sends the pre-mute level with
    // the mute flag to the coordinator.
    suspend fun updateDeviceMuted(deviceId: String, muted: Boolean) {
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty()).map { device ->
                if (device.id == deviceId) {
                    // Holding the value to at least 1 keeps an unmute from restoring silence.
                    val volume = device.preMuteVolume.coerceIn(1, 100)
                    if (device.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP) {
                        LiveAudioPlaybackCoordinator.setOutputLevel(volume, muted)
                    }
                    val volumeToStore = if (muted) device.volume.coerceAtLeast(1) else volume
                    device.copy(
                        volume = volumeToStore,
                        preMuteVolume = volumeToStore,
                        muted = muted,
                        updatedAt = System.currentTimeMillis(),
                    )
                } else {
                    device
                }
            }
            prefs[Keys.DEVICES_JSON] = toJsonText(devices)
        }
    }

    // Key codes are compared ignoring case. A key bound again replaces the old entry and moves to
    // the end of the list, so "ab12" then "AB12" leaves one key, the newer one.
    suspend fun bindLicenseKey(deviceId: String, licenseKey: LicenseKeyConfig) {
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty()).map { device ->
                if (device.id == deviceId) {
                    val keys = device.licenseKeys
                        .filterNot { existing -> existing.keyCode.equals(licenseKey.keyCode, ignoreCase = true) }
                        .plus(licenseKey)
                    device.copy(
                        licenseKeys = keys,
                        updatedAt = System.currentTimeMillis(),
                    )
                } else {
                    device
                }
            }
            prefs[Keys.DEVICES_JSON] = toJsonText(devices)
        }
    }

    // Stores only the selection and its display names. The catalog is not consulted, and the
    // last-successful fields stay as they were.
    suspend fun selectDirectorConfig(
        deviceId: String,
        configId: String,
        configName: String,
        platformName: String,
        roomName: String,
    ) {
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty()).map { device ->
                if (device.id == deviceId) {
                    device.copy(
                        selectedConfigId = configId,
                        selectedConfigName = configName,
                        selectedPlatformName = platformName,
                        selectedRoomName = roomName,
                        updatedAt = System.currentTimeMillis(),
                    )
                } else {
                    device
                }
            }
            prefs[Keys.DEVICES_JSON] = toJsonText(devices)
        }
    }

    // stopDirectorPlayback first writes ONLINE, then this call overwrites it with OFFLINE, so the
    // order of the two calls decides the final status.
    suspend fun disconnectDevice(deviceId: String) {
        stopDirectorPlayback(deviceId)
        updateDeviceStatus(deviceId, LiveDeviceStatus.OFFLINE)
    }

    /**
     * The device stays in the stored list, marked OFFLINE with its licence keys and playback state
     * reset; it is not removed. Its player is released before the stored state is rewritten.
     */
    suspend fun unbindLocalDevice(deviceId: String) {
        releaseDevicePlayer(deviceId)
        // The default LivePlaybackState also empties the queue and history, so nothing of the
        // device's playback remains stored.
        context.liveDeviceDataStore.edit { preferences ->
            val current = parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
                .map { device ->
                    if (device.id == deviceId) {
                        device.copy(
                            status = LiveDeviceStatus.OFFLINE,
                            licenseKeys = emptyList(),
                            playbackState = LivePlaybackState(),
                            updatedAt = System.currentTimeMillis()
                        )
                    } else {
                        device
                    }
                }
            preferences[Keys.DEVICES_JSON] = toJsonText(current)
        }
    }

    // Returns false without playing when the device is unknown or not an Android app device,
    // although the list is still rewritten in that case. On success the stored state shows the
    // broadcast while the queue is kept, so normal playback can resume from it afterwards.
    suspend fun playAdminBroadcast(
        deviceId: String,
        text: String,
        localAudioPath: String,
        onStarted: () -> Unit = {},
        onCompleted: () -> Unit = {},
        onError: (String) -> Unit = {},
    ): Boolean {
        // Progress tracking for the interrupted item stops before the broadcast takes its place.
        cancelProgressJob(deviceId)
        // These locals are filled inside the edit, so the coordinator gets the same values the
        // write was based on. The starting volume of 70 matches the parse default.
        var sourceDeviceIsAndroid = false
        var sourceDeviceVolume = 70
        var sourceDeviceMuted = false
        var sourceConfigId = ""
        context.liveDeviceDataStore.edit { preferences ->
            preferences[Keys.DEVICES_JSON] = toJsonText(parseDevices(preferences[Keys.DEVICES_JSON].orEmpty()).map { device ->
                // Admin broadcasts are only played on Android app devices.
                if (device.id == deviceId && device.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP) {
                    sourceDeviceIsAndroid = true
                    sourceDeviceVolume = device.volume
                    sourceDeviceMuted = device.muted
                    sourceConfigId = device.selectedConfigId
                    // nextText shows the head of the untouched queue, which is the item that will
                    // play after the broadcast.
                    device.copy(
                        playbackState = device.playbackState.copy(
                            status = LivePlaybackStatus.PLAYING,
                            currentModuleName = "管理员消息",
                            currentText = text,
                            currentSourcePackName = "",
                            currentSourceLineNumber = null,
                            currentSceneType = "ADMIN_BROADCAST",
                            currentAudioPath = localAudioPath,
                            currentAudioUrl = "",
                            currentResolvedAudioUrl = "",
                            progressSeconds = 0,
                            durationSeconds = 0,
                            nextText = device.playbackState.queue.firstOrNull()?.text.orEmpty(),
                            updatedAt = System.currentTimeMillis()
                        ),
                        updatedAt = System.currentTimeMillis()
                    )
                } else {
                    device
                }
            })
        }
        // Checked after the write, so a call for a non-Android device has still re-serialised the
        // list.
        if (!sourceDeviceIsAndroid) return false
        LiveAudioPlaybackCoordinator.setOutputLevel(sourceDeviceVolume, sourceDeviceMuted)
        // On start the broadcast item is recorded again through playAdminBroadcastItem. On
        // completion or error the queue resumes, with the broadcast's path and text passed as the
        // expected current item.
        LiveAudioPlaybackCoordinator.interruptWithAdminBroadcast(
            LiveAudioPlaybackRequest(
                id = "admin_${deviceId}_${System.currentTimeMillis()}",
                sceneType = LiveAudioSceneType.ADMIN_BROADCAST,
                configId = sourceConfigId,
                text = text,
                localAudioPath = localAudioPath,
                onStarted = {
                    playbackScope.launch { playAdminBroadcastItem(deviceId, text, localAudioPath) }
                    onStarted()
                },
                onCompleted = {
                    playbackScheduler.onPlaybackCompleted()
                    playbackScope.launch { resumeNormalPlaybackAfterAdminBroadcast(deviceId, localAudioPath, text) }
                    onCompleted()
                },
                onError = { message ->
                    playbackScope.launch { resumeNormalPlaybackAfterAdminBroadcast(deviceId, localAudioPath, text) }
                    onError(message.orEmpty())
                }
            )
        )
        // True only means the request was handed to the coordinator. Start, completion or failure
        // are reported later through the callbacks.
        return true
    }

    // The current path and text are read before the coordinator is cleared, so the resume can
    // match them as the expected current item.
    suspend fun stopAdminBroadcast(deviceId: String) {
        val currentPlaybackState = devicesFlow.first().firstOrNull { it.id == deviceId }?.playbackState
        LiveAudioPlaybackCoordinator.stopAndClear()
        resumeNormalPlaybackAfterAdminBroadcast(
            deviceId = deviceId,
            expectedAudioPath = currentPlaybackState?.currentAudioPath,
            expectedText = currentPlaybackState?.currentText
        )
    }

    // Removes every key in this DataStore file. Running jobs and the coordinator are not touched.
    suspend fun clearDevices() {
        context.liveDeviceDataStore.edit { it.clear() }
    }

    // Used when an admin broadcast ends: the progress tracker is cancelled before the queue
    // advances, so the next item starts a fresh one.
    internal suspend fun resumeNormalPlaybackAfterAdminBroadcast(
        deviceId: String,
        expectedAudioPath: String?,
        expectedText: String?,
    ) {
        cancelProgressJob(deviceId)
        advancePlaybackQueue(deviceId, expectedAudioPath, expectedText)
    }

    /** Takes the next queue item under the device's transition lock, then plays it or schedules a cold round. */
    internal suspend fun advancePlaybackQueue(
        deviceId: String,
        expectedAudioPath: String? = null,
        expectedText: String? = null
    ) {
        // A var is needed because the edit transform cannot return a value to the caller. It is
        // set inside the transform and read after the lock is released.
        var nextItem: LivePlaybackQueueItem? = null
        // Playing happens outside the lock. playQueueItem calls advancePlaybackQueue again for an
        // unplayable file, and a kotlinx Mutex is not reentrant, so calling it inside the lock
        // would suspend forever.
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
        // A null item means nothing is left to play, so the device waits for the next cold refill.
        nextItem?.let { next ->
            playQueueItem(deviceId, next)
        } ?: run {
            // Calls while a refill is already pending are ignored by scheduleNextColdRound.
            scheduleNextColdRound(deviceId)
        }
    }

    // Changes only the playback status and the timestamps. Queue, texts and progress are kept as
    // they are.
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

    // An item without a readable file is skipped by advancing the queue at once, so a run of
    // missing files is stepped through one after another. Playable items are handed to the shared
    // coordinator, and its callbacks drive the next step.
    private suspend fun playQueueItem(
        deviceId: String,
        item: LivePlaybackQueueItem
    ) {
        if (item.audioPath.isBlank() || !File(item.audioPath).isFile) {
            advancePlaybackQueue(
                deviceId = deviceId,
                expectedAudioPath = item.audioPath,
                expectedText = item.text
            )
            return
        }
        // If the device is no longer stored, the config id falls back to an empty string.
        val selectedConfigId = devicesFlow
            .first()
            .firstOrNull { it.id == deviceId }
            ?.selectedConfigId
            .orEmpty()
        // A sceneType that is not a LiveAudioSceneType name falls back to COLD_SCENE.
        val sceneType = runCatching {
            LiveAudioSceneType.valueOf(item.sceneType)
        }.getOrDefault(LiveAudioSceneType.COLD_SCENE)
        // The id includes the current time, so replaying the same queue item, as the watchdog
        // does, produces a distinct request id.
        LiveAudioPlaybackCoordinator.enqueue(
            LiveAudioPlaybackRequest(
                id = "device_${deviceId}_${item.id}_${System.currentTimeMillis()}",
                sceneType = sceneType,
                configId = selectedConfigId,
                text = item.text,
                localAudioPath = item.audioPath,
                onStarted = {
                    playbackScope.launch {
                        // The state is marked as started before tracking begins, and both run in
                        // one coroutine so they keep that order.
                        markPlaybackStarted(deviceId, item)
                        startProgressTracking(deviceId, item)
                    }
                },
                onCompleted = {
                    playbackScheduler.onPlaybackCompleted()
                    playbackScope.launch {
                        // Completion and error take the same path. Both pass this item as the
                        // expected current item to nextQueueItem.
                        advancePlaybackQueue(
                            deviceId = deviceId,
                            expectedAudioPath = item.audioPath,
                            expectedText = item.text
                        )
                    }
                },
                onError = {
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

    // Does nothing when the coordinator is already busy with another path or text, so a late start
    // callback cannot overwrite the newer item. Only devices still marked running are updated.
    internal suspend fun markPlaybackStarted(
        deviceId: String,
        item: LivePlaybackQueueItem
    ) {
        val snapshot = LiveAudioPlaybackCoordinator.snapshot()
        if (!snapshot.hasActiveRequest || snapshot.localAudioPath != item.audioPath || snapshot.text != item.text) {
            return
        }
        // The player's duration wins when positive. Otherwise the queue item's own value is used,
        // which is 0 for cold items built here.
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
                            currentModuleName = item.moduleName,
                            currentText = item.text,
                            currentSourcePackName = item.sourcePackName,
                            currentSourceLineNumber = item.sourceLineNumber,
                            currentSceneType = item.sceneType,
                            currentAudioPath = item.audioPath,
                            currentAudioUrl = item.audioUrl,
                            currentResolvedAudioUrl = item.resolvedAudioUrl,
                            progressSeconds = 0,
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
    internal fun startProgressTracking(deviceId: String, item: LivePlaybackQueueItem) {
        // A new tracker always replaces the device's previous one.
        cancelProgressJob(deviceId)
        val job = playbackScope.launch {
            // Progress is wall-clock time since the tracker started, not a position read from the
            // player.
            val startMs = System.currentTimeMillis()
            var lastProgress = 0
            while (true) {
                // Every 200 ms tick that passes the check writes to DataStore, even when the
                // whole-second progress has not changed, so about five writes a second.
                delay(200)
                val snapshot = LiveAudioPlaybackCoordinator.snapshot()
                // The loop ends as soon as the coordinator has moved on to a different path or
                // text, or is idle.
                if (!snapshot.hasActiveRequest || snapshot.localAudioPath != item.audioPath || snapshot.text != item.text) {
                    break
                }
                val elapsedMs = System.currentTimeMillis() - startMs
                // Whole seconds by integer division, so 2,450 ms gives 2.
                lastProgress = (elapsedMs / 1000).toInt().coerceAtLeast(0)
                context.liveDeviceDataStore.edit { prefs ->
                    val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
                    val updated = devices.map { device ->
                        if (device.id != deviceId) device else device.copy(
                            playbackState = device.playbackState.copy(
                                progressSeconds = lastProgress,
                                updatedAt = System.currentTimeMillis()
                            )
                        )
                    }
                    prefs[Keys.DEVICES_JSON] = toJsonText(updated)
                }
                // Compared against the item's own duration, not the player duration stored at
                // start. Cold items carry 0, so their loop ends only through the snapshot check
                // above.
                if (item.durationSeconds > 0 && lastProgress >= item.durationSeconds) break
            }
        }
        // Stored under the same lock that cancelProgressJob uses, so a later cancel finds this
        // job.
        synchronized(progressJobs) { progressJobs[deviceId] = job }
    }

    // getOrPut under the map lock gives every caller for one device the same Mutex instance.
    private fun transitionMutex(deviceId: String): Mutex {
        return synchronized(transitionLocks) {
            transitionLocks.getOrPut(deviceId) { Mutex() }
        }
    }

    // Rebuilds a queue item from the stored current fields so the watchdog can replay it. Blank
    // current text gives null, and each call gets a new time-based id, so the replay counts as a
    // new request.
    private fun LivePlaybackState.toCurrentQueueItem(): LivePlaybackQueueItem? {
        val state = this
        if (state.currentText.isBlank()) {
            return null
        }
        return LivePlaybackQueueItem(
            id = "runtime_recover_${System.currentTimeMillis()}",
            moduleName = state.currentModuleName,
            text = state.currentText,
            sourcePackName = state.currentSourcePackName,
            sourceLineNumber = state.currentSourceLineNumber,
            sceneType = state.currentSceneType,
            audioPath = state.currentAudioPath,
            audioUrl = state.currentAudioUrl,
            resolvedAudioUrl = state.currentResolvedAudioUrl,
            durationSeconds = state.durationSeconds,
        )
    }

    // Copies the same current fields as toCurrentQueueItem, but with a history_ id prefix. Blank
    // current text gives null.
    internal fun LivePlaybackState.toHistoryQueueItem(): LivePlaybackQueueItem? {
        val state = this
        if (state.currentText.isBlank()) {
            return null
        }
        return LivePlaybackQueueItem(
            id = "history_${System.currentTimeMillis()}",
            moduleName = state.currentModuleName,
            text = state.currentText,
            sourcePackName = state.currentSourcePackName,
            sourceLineNumber = state.currentSourceLineNumber,
            sceneType = state.currentSceneType,
            audioPath = state.currentAudioPath,
            audioUrl = state.currentAudioUrl,
            resolvedAudioUrl = state.currentResolvedAudioUrl,
            durationSeconds = state.durationSeconds,
        )
    }

    // Removes and cancels in one step, so calling it twice, or for a device with no tracker, does
    // nothing.
    internal fun cancelProgressJob(deviceId: String) {
        synchronized(progressJobs) {
            progressJobs.remove(deviceId)?.cancel()
        }
    }

    // At most one refill waits per device. Three empty-queue advances within five seconds still
    // lead to a single refillColdRound call.
    private fun scheduleNextColdRound(deviceId: String) {
        synchronized(coldLoopJobs) {
            val existing = coldLoopJobs[deviceId]
            if (existing == null || !existing.isActive) {
                // A job that has finished stays in the map until the next call, which replaces it
                // because it is no longer active.
                coldLoopJobs[deviceId] = playbackScope.launch {
                    delay(COLD_ROUND_INTERVAL_MS)
                    refillColdRound(deviceId)
                }
            }
        }
    }

    // Cancelling during the five-second delay prevents the refill from running at all.
    private fun cancelColdLoopJob(deviceId: String) {
        synchronized(coldLoopJobs) {
            coldLoopJobs.remove(deviceId)?.cancel()
        }
    }

    // Runs a loop that, once a second, plays due closing_deal promotions and timed_broadcast
    // reports for one device and config.
    private fun startScheduledBroadcasts(deviceId: String, configId: String) {
        synchronized(scheduledBroadcastJobs) {
            scheduledBroadcastJobs.remove(deviceId)?.cancel()
            scheduledBroadcastJobs[deviceId] = playbackScope.launch {
                // Countdown state belongs to this loop only, so restarting playback starts every
                // module's interval over.
                val lastPlayedAt = mutableMapOf<String, Long>()
                val intervalSeconds = mutableMapOf<String, Int>()
                while (isActive) {
                    // The loop ends when the device is gone, no longer running, or has switched to
                    // another config.
                    val currentDevice = devicesFlow.first().find { it.id == deviceId }
                    if (currentDevice == null || !currentDevice.isRunning || currentDevice.selectedConfigId != configId) {
                        break
                    }
                    // Modules are re-read every second, so enabling, disabling or changing an
                    // interval takes effect on the next tick.
                    val store = DirectorTtsModuleStore(context.applicationContext)
                    val modules = store.modulesFlow(configId).first()
                        .filter { it.enabled && it.moduleKey in setOf("closing_deal", "timed_broadcast") }
                    val nowMs = System.currentTimeMillis()
                    for (module in modules) {
                        // Intervals are held to at least one second, so 0 or a negative value
                        // becomes 1.
                        val seconds = module.intervalSeconds.coerceAtLeast(1)
                        val moduleKey = module.moduleKey
                        // A new or changed interval restarts the countdown without playing.
                        if (intervalSeconds[moduleKey] != seconds) {
                            intervalSeconds[moduleKey] = seconds
                            // A 300 s module first seen at t plays for the first time at t+300 s,
                            // not at once. Changing it to 60 s at t+100 s moves the next play to
                            // t+160 s.
                            lastPlayedAt[moduleKey] = nowMs + seconds * 1000L
                            continue
                        }
                        val dueAt = lastPlayedAt[moduleKey] ?: (nowMs + seconds * 1000L).also {
                            lastPlayedAt[moduleKey] = it
                        }
                        if (nowMs < dueAt) {
                            continue
                        }
                        // The next due time is counted from this tick, not from when the audio
                        // ends, so a long clip does not delay the following one.
                        val nextDueAt = nowMs + seconds * 1000L
                        lastPlayedAt[moduleKey] = nextDueAt
                        // Only these two keys pass the filter above, so no other branch is needed.
                        when (moduleKey) {
                            "closing_deal" -> playScheduledPromotion(deviceId, configId, module.items)
                            "timed_broadcast" -> playScheduledTimeReport(deviceId, configId, module.items)
                        }
                    }
                    // One-second resolution, so a module can play up to about a second after its
                    // due time.
                    delay(1_000)
                }
            }
        }
    }

    private fun cancelScheduledBroadcasts(deviceId: String) {
        synchronized(scheduledBroadcastJobs) {
            scheduledBroadcastJobs.remove(deviceId)?.cancel()
        }
    }

    // An empty string means the item has no primary audio file on disk.
    private fun playableFixedPath(item: DirectorTtsModuleItem): String {
        return item.primaryAudioPath.takeIf { it.isNotBlank() && File(it).isFile }.orEmpty()
    }

    // Candidates are enabled FIXED_AUDIO items whose primary file exists. Without any, nothing
    // plays and the due time has still moved on.
    private suspend fun playScheduledPromotion(deviceId: String, configId: String, items: List<DirectorTtsModuleItem>) {
        val candidates = items
            .filter { it.enabled && it.mode == DirectorTtsItemMode.FIXED_AUDIO }
            .mapNotNull { item -> playableFixedPath(item).takeIf { it.isNotBlank() }?.let { item to it } }
        if (candidates.isEmpty()) return
        // The candidate is chosen by the current time modulo the candidate count.
        val selected = candidates[(System.currentTimeMillis() % candidates.size).toInt()]
        // The request is queued without changing the stored playback state.
        enqueueScheduledItem(
            deviceId,
            configId,
            LivePlaybackQueueItem(
                id = "scheduled_promo_${selected.first.id}_${System.currentTimeMillis()}",
                moduleName = "促单设置",
                text = selected.first.displayText,
                sceneType = "SALES_PUSH",
                audioPath = selected.second,
            ),
        )
    }

    // Streams a spoken time report from the backend using the first enabled FULL_TTS item's
    // trimmed template. It returns silently when the text, the backend settings or the config's
    // voice is missing.
    private suspend fun playScheduledTimeReport(
        deviceId: String,
        configId: String,
        items: List<DirectorTtsModuleItem>,
    ) {
        val text = items.firstOrNull { item ->
            item.enabled && item.mode == DirectorTtsItemMode.FULL_TTS
        }?.templateText?.trim().orEmpty()
        if (text.isBlank()) return
        val settings = BossBackendSettingsStore(context.applicationContext).settingsFlow.first()
        if (settings.baseUrl.isBlank() || settings.token.isBlank()) return
        val voiceId = DirectorBasicSettingsStore(context.applicationContext).settingsFlow.first()
            .firstOrNull { it.configId == configId }?.voiceId.orEmpty()
        if (voiceId.isBlank()) return
        // The empty audioPath means this item serves only as the expected current item when cold
        // playback resumes. It is never played from a file.
        val item = LivePlaybackQueueItem(
            id = "scheduled_time_${System.currentTimeMillis()}",
            moduleName = "定时播报",
            text = text,
            sceneType = "LIVE_TIME_REPORT",
            audioPath = "",
        )
        // The time-based suffix keeps each report's request id distinct.
        val requestId = "device_${deviceId}_scheduled_time_${System.currentTimeMillis()}"
        // No onStarted callback is given, so the interrupted item's progress tracker is not
        // cancelled when the report starts.
        LiveAudioPlaybackCoordinator.enqueue(
            LiveAudioPlaybackRequest(
                id = requestId,
                sceneType = LiveAudioSceneType.LIVE_TIME_REPORT,
                configId = configId,
                text = text,
                // The time report is dropped if it cannot start within 20 seconds.
                expiresAt = System.currentTimeMillis() + 20_000L,
                onCompleted = {
                    playbackScope.launch {
                        resumeColdIfNoQueuedAudio(deviceId, item)
                    }
                },
                onError = {
                    playbackScope.launch {
                        resumeColdIfNoQueuedAudio(deviceId, item)
                    }
                },
                streamBaseUrl = settings.baseUrl,
                streamToken = settings.token,
                streamVoice = voiceId,
                streamScene = "LIVE_TIME_REPORT",
            ),
        )
    }

    // Queues a local-file request for a scheduled item. When it starts, the interrupted item's
    // progress tracker is cancelled. When it ends, cold playback resumes unless something else is
    // queued. Stored state is not written.
    private fun enqueueScheduledItem(deviceId: String, configId: String, item: LivePlaybackQueueItem) {
        val requestId = "device_${deviceId}_${item.id}"
        // Unknown scene names fall back to SALES_PUSH here, rather than COLD_SCENE as in
        // playQueueItem.
        val sceneType = runCatching { LiveAudioSceneType.valueOf(item.sceneType) }
            .getOrDefault(LiveAudioSceneType.SALES_PUSH)
        LiveAudioPlaybackCoordinator.enqueue(
            LiveAudioPlaybackRequest(
                id = requestId,
                sceneType = sceneType,
                configId = configId,
                text = item.text,
                localAudioPath = item.audioPath,
                onStarted = {
                    playbackScope.launch { cancelProgressJob(deviceId) }
                },
                onCompleted = {
                    playbackScope.launch { resumeColdIfNoQueuedAudio(deviceId, item) }
                },
                onError = {
                    playbackScope.launch { resumeColdIfNoQueuedAudio(deviceId, item) }
                },
            ),
        )
    }

    // Waits 250 ms so another queued coordinator request can start first. The queue advances only
    // if the coordinator is then idle.
    internal suspend fun resumeColdIfNoQueuedAudio(deviceId: String, item: LivePlaybackQueueItem) {
        delay(250)
        val snapshot = LiveAudioPlaybackCoordinator.snapshot()
        if (!snapshot.hasActiveRequest) {
            advancePlaybackQueue(deviceId, item.audioPath, item.text)
        }
    }

    // Builds a fresh cold round for a device that is still running and plays its first item. Any
    // unknown device, stopped device, inactive config or empty round ends the call quietly, and no
    // further refill is scheduled here.
    private suspend fun refillColdRound(deviceId: String) {
        val device = devicesFlow.first().firstOrNull { it.id == deviceId } ?: return
        if (!device.isRunning) return
        // Only an ACTIVE lifecycle is required. Unlike at start, the config need not be the
        // catalog's current one.
        val config = activeCatalogConfig(device.selectedConfigId) ?: return
        val voiceId = DirectorBasicSettingsStore(context.applicationContext)
            .settingsFlow
            .first()
            .firstOrNull { it.configId == config.id }
            ?.voiceId
            .orEmpty()
        val coldRound = buildPlayableColdQueue(config, voiceId)
        if (coldRound.isEmpty()) return
        // The first history entry's text is passed on, so the new round does not begin with that
        // same line.
        val lastText = device.playbackState.history.firstOrNull()?.text.orEmpty()
        val coldSceneConfig = DirectorTtsModuleStore(context.applicationContext)
            .modulesFlow(config.id)
            .first()
            .firstOrNull { it.moduleKey == "cold_scene" }
        val orderedRound = orderColdQueue(coldRound, coldSceneConfig?.playMode, lastText)
        val first = orderedRound.first()
        // The edit is passed the store itself, and refillColdRoundPreferences writes the new round
        // for this device.
        context.liveDeviceDataStore.edit { preferences ->
            refillColdRoundPreferences(preferences, this, deviceId, first, orderedRound)
        }
        playQueueItem(deviceId, first)
    }

    // Cancels the device's progress tracker and clears the shared coordinator, which also stops
    // audio started for other devices.
    private fun releaseDevicePlayer(deviceId: String) {
        cancelProgressJob(deviceId)
        LiveAudioPlaybackCoordinator.stopAndClear()
    }

    // Uses the formal server audio cache when the config is synced to the formal server,
    // otherwise falls back to the locally stored formal audio pack.
    private suspend fun buildPlayableColdQueue(
        deviceConfig: DirectorConfig,
        selectedVoiceId: String
    ): List<LivePlaybackQueueItem> {
        // A missing sync record, or any state other than FORMAL_SERVER, uses the local formal
        // audio pack branch.
        // Neither the server cache nor the pack manifest records a play order, so both branches keep
        // the stored entry order.
        val syncRecord = FormalDirectorSyncRepository(context.applicationContext).record(deviceConfig.id)
        val coldQueue = if (syncRecord?.state == FormalServerSyncState.FORMAL_SERVER) {
            val cache = FormalServerAudioCacheRepository(context.applicationContext).manifest(deviceConfig.id)
            // An incomplete server cache gives an empty round. It does not fall back to the local
            // pack.
            if (!FormalServerAudioCacheRepository.isComplete(cache, deviceConfig.id)) {
                return emptyList()
            }
            // Only COLD entries with ready local files are kept. Line numbers count the kept
            // entries from 1, so if the second of three is dropped, the others become 1 and 2.
            orEmptyEntries(cache).asSequence()
                .filter {
                    it.moduleType == "COLD" && LiveAudioFileCache.isReadyLocalAudioFile(it.localFilePath)
                }
                .mapIndexed { index, entry ->
                    LivePlaybackQueueItem(
                        id = entry.scriptItemId,
                        moduleName = "冷场设置",
                        text = entry.text,
                        sourcePackName = "正式服务器冷场话术包",
                        sourceLineNumber = index + 1,
                        sceneType = "COLD_SCENE",
                        audioPath = entry.localFilePath,
                        durationSeconds = 0
                    )
                }
                .toList()
        } else {
            // With no current pack manifest for the config, the round is empty.
            val manifest = FormalAudioPackRepository(context.applicationContext).current(deviceConfig.id)
                ?: return emptyList()
            manifest.assets.asSequence()
                .filter {
                    // Assets must be VERIFIED, voiced by the selected speaker, tagged cold_scene
                    // and present as ready local files. An asset missing any of these is left out.
                    it.status == FormalAudioManifestAssetStatus.VERIFIED &&
                        it.speakerId == selectedVoiceId &&
                        "cold_scene" in it.moduleKeys &&
                        LiveAudioFileCache.isReadyLocalAudioFile(it.localFilePath)
                }
                .mapIndexed { index, asset ->
                    LivePlaybackQueueItem(
                        id = asset.speechItemId,
                        moduleName = "冷场设置",
                        text = asset.text,
                        sourcePackName = "正式冷场话术包",
                        sourceLineNumber = index + 1,
                        sceneType = "COLD_SCENE",
                        audioPath = asset.localFilePath,
                        audioUrl = asset.audioUrl,
                        resolvedAudioUrl = asset.audioUrl,
                        durationSeconds = 0
                    )
                }
                .toList()
        }
        return coldQueue
    }

    // A null manifest gives no entries, although the completeness check above has already passed
    // on it.
    private fun orEmptyEntries(cache: FormalServerAudioCacheManifest?) = cache?.entries ?: emptyList()

    // Kept as a member so callers inside the class use the same ordering rule as
    // orderColdQueueItems.
    private fun orderColdQueue(
        round: List<LivePlaybackQueueItem>,
        playMode: DirectorTtsPlayMode?,
        previousText: String
    ): List<LivePlaybackQueueItem> {
        return orderColdQueueItems(round, playMode, previousText)
    }

    // Picks the config by id whether or not it is the catalog's current one, as long as its
    // lifecycle is ACTIVE.
    private suspend fun activeCatalogConfig(configId: String): DirectorConfig? {
        val catalog = catalogStore.catalogFlow.first()
        return catalog.records
            .firstOrNull { it.configId == configId && it.lifecycle == DirectorConfigLifecycle.ACTIVE }
            ?.config
    }

    // Only ANDROID_APP devices play through this app's coordinator.
    private fun supportsLocalAndroidPlayback(deviceConfig: LiveDeviceConfig): Boolean {
        return deviceConfig.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP
    }

    // Key names here must match those read in parseDevices. Enums are stored by name. A null value
    // passed to put removes that key, so null providers and ids come back as null or blank when
    // parsed.
    internal fun toJsonText(devices: List<LiveDeviceConfig>): String {
        val root = JSONArray()
        devices.forEach { device ->
            root.put(
                JSONObject()
                    .put("id", device.id)
                    .put("deviceName", device.deviceName)
                    .put("deviceType", device.deviceType)
                    .put("playbackDeviceType", device.playbackDeviceType.name)
                    .put("terminalType", device.terminalType.name)
                    .put("playbackCapabilities", device.playbackCapabilities.toJsonObject())
                    .put("hardwareMacAddress", device.hardwareMacAddress)
                    .put("backendHardwareDeviceId", device.backendHardwareDeviceId)
                    .put("hardwareDeviceId", device.hardwareDeviceId)
                    .put("hardwareBindingStatus", device.hardwareBindingStatus)
                    .put("hardwareFirmwareVersion", device.hardwareFirmwareVersion)
                    .put("hardwareLastHeartbeatAt", device.hardwareLastHeartbeatAt)
                    .put("hardwareWifiRssi", device.hardwareWifiRssi)
                    .put("hardwareAudioState", device.hardwareAudioState)
                    .put("hardwareBootId", device.hardwareBootId)
                    .put("hardwareUptimeSeconds", device.hardwareUptimeSeconds)
                    .put("hardwareLastCommandStatus", device.hardwareLastCommandStatus)
                    .put("hardwareLastError", device.hardwareLastError)
                    .put("hardwareCacheState", device.hardwareCacheState)
                    .put("hardwareCachePhysicalCapacity", device.hardwareCachePhysicalCapacity)
                    .put("hardwareCacheProductCapacity", device.hardwareCacheProductCapacity)
                    .put("hardwareCacheUsedCapacity", device.hardwareCacheUsedCapacity)
                    .put("hardwareCacheAvailableCapacity", device.hardwareCacheAvailableCapacity)
                    .put("hardwareCacheReadyCount", device.hardwareCacheReadyCount)
                    .put("hardwareCacheDownloadingCount", device.hardwareCacheDownloadingCount)
                    .put("hardwareCacheFailedCount", device.hardwareCacheFailedCount)
                    .put("hardwareCacheLastSyncAt", device.hardwareCacheLastSyncAt)
                    .put("hardwareCacheConfigId", device.hardwareCacheConfigId)
                    .put("hardwareCachePackageVersion", device.hardwareCachePackageVersion)
                    .put("activeLiveSessionId", device.activeLiveSessionId)
                    .put("activePlaybackEndpoint", device.activePlaybackEndpoint)
                    .put("currentAiServiceProvider", device.currentAiServiceProvider?.name)
                    .put("desiredAiServiceProvider", device.desiredAiServiceProvider?.name)
                    .put("providerRestartRequired", device.providerRestartRequired)
                    .put("providerConfiguredAt", device.providerConfiguredAt)
                    .put("providerActivatedAt", device.providerActivatedAt)
                    .put("outputMode", device.outputMode)
                    .put("serverMode", device.serverMode)
                    .put("status", device.status.name)
                    .put("todayUsedMinutes", device.todayUsedMinutes)
                    .put("usageDateKey", device.usageDateKey)
                    .put("todayUsedSeconds", device.todayUsedSeconds)
                    .put("activeSessionStartedAt", device.activeSessionStartedAt)
                    .put("selectedConfigId", device.selectedConfigId)
                    .put("selectedConfigName", device.selectedConfigName)
                    .put("selectedPlatformName", device.selectedPlatformName)
                    .put("selectedRoomName", device.selectedRoomName)
                    .put("lastSuccessfulConfigId", device.lastSuccessfulConfigId)
                    .put("lastSuccessfulConfigName", device.lastSuccessfulConfigName)
                    .put("lastSuccessfulPlatformName", device.lastSuccessfulPlatformName)
                    .put("lastSuccessfulRoomName", device.lastSuccessfulRoomName)
                    .put("playbackState", device.playbackState.toJsonObject())
                    .put("volume", device.volume)
                    .put("preMuteVolume", device.preMuteVolume)
                    .put("muted", device.muted)
                    .put("enableAdminMessage", device.enableAdminMessage)
                    .put("enableQueueMode", device.enableQueueMode)
                    .put("remark", device.remark)
                    .put("createdAt", device.createdAt)
                    .put("updatedAt", device.updatedAt)
                    .put("licenseKeys", JSONArray().apply { device.licenseKeys.forEach { put(it.toJsonObject()) } })
            )
        }
        // JSONArray.toString gives compact text with no line breaks, stored as one preference
        // value.
        val text = root.toString()
        return text
    }

    // Stores the key type by enum name, so toLicenseKeyType can read it back.
    private fun LicenseKeyConfig.toJsonObject(): JSONObject {
        val json = JSONObject()
            .put("id", id)
            .put("keyCode", keyCode)
            .put("keyType", keyType.name)
            .put("dailyLimitMinutes", dailyLimitMinutes)
            .put("validFrom", validFrom)
            .put("validUntil", validUntil)
            .put("frozen", frozen)
            .put("activatedAt", activatedAt)
            .put("remark", remark)
        return json
    }

    // Every flag is written, so a parsed object never falls back on the per-key defaults used for
    // older records.
    private fun DevicePlaybackCapabilities.toJsonObject(): JSONObject {
        return JSONObject()
            .put("supportsLocalFile", supportsLocalFile)
            .put("supportsRemoteAudioUrl", supportsRemoteAudioUrl)
            .put("supportsAudioAsset", supportsAudioAsset)
            .put("supportsPlaybackAck", supportsPlaybackAck)
            .put("supportsInterrupt", supportsInterrupt)
            .put("supportsVolumeControl", supportsVolumeControl)
            .put("supportsMute", supportsMute)
            .put("supportsOfflineQueue", supportsOfflineQueue)
            .put("supportsContentHashVerification", supportsContentHashVerification)
    }

    // Queue and history are nested arrays, so the whole playback state is saved and restored with
    // the device.
    private fun LivePlaybackState.toJsonObject(): JSONObject {
        return JSONObject()
            .put("status", status.name)
            .put("currentModuleName", currentModuleName)
            .put("currentText", currentText)
            .put("currentSourcePackName", currentSourcePackName)
            .put("currentSourceLineNumber", currentSourceLineNumber)
            .put("currentSceneType", currentSceneType)
            .put("currentAudioPath", currentAudioPath)
            .put("currentAudioUrl", currentAudioUrl)
            .put("currentResolvedAudioUrl", currentResolvedAudioUrl)
            .put("progressSeconds", progressSeconds)
            .put("durationSeconds", durationSeconds)
            .put("nextText", nextText)
            .put("updatedAt", updatedAt)
            .put("queue", queue.toJsonArray())
            .put("history", history.toJsonArray())
    }

    // A null sourceLineNumber removes that key, and the parser then reads it back as null.
    private fun List<LivePlaybackQueueItem>.toJsonArray(): JSONArray {
        val array = JSONArray()
        forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("moduleName", item.moduleName)
                    .put("text", item.text)
                    .put("sourcePackName", item.sourcePackName)
                    .put("sourceLineNumber", item.sourceLineNumber)
                    .put("sceneType", item.sceneType)
                    .put("audioPath", item.audioPath)
                    .put("audioUrl", item.audioUrl)
                    .put("resolvedAudioUrl", item.resolvedAudioUrl)
                    .put("durationSeconds", item.durationSeconds)
            )
        }
        return array
    }

    // A blank input gives an empty list. Any parse exception also gives an empty list for the
    // whole document, and because writers rebuild from the parsed list, the next write then stores
    // that empty list. Entries that are not objects, or whose id or name is blank, are dropped.
    fun parseDevices(json: String): List<LiveDeviceConfig> {
        if (json.isBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    // Array elements that are not objects are skipped rather than failing the
                    // whole parse.
                    val item = array.optJSONObject(index) ?: continue
                    // Older records kept the bound config and room under these keys.
                    val legacyBoundConfigName = item.optString("bindConfigName")
                    val legacyRoomName = item.optString("roomName")
                    // These last-successful values also act as the final fallback for the selected
                    // fields. The order is the current "selected" key, then the legacy key, then
                    // the last successful value.
                    val lastSuccessfulConfigId = item.optString("lastSuccessfulConfigId")
                    val lastSuccessfulConfigName = item.optString("lastSuccessfulConfigName")
                    val lastSuccessfulPlatformName = item.optString("lastSuccessfulPlatformName")
                    val lastSuccessfulRoomName = item.optString("lastSuccessfulRoomName")
                    // todayUsedSeconds falls back to the stored minutes times 60, so 5 minutes
                    // becomes 300 seconds and negative minutes become 0. volume is held to 0..100,
                    // while preMuteVolume is held to 1..100, so a stored 0 comes back as 1.
                    // Nullable ints are set only when the key exists and is not JSON null. Missing
                    // timestamps become the parse time.
                    add(
                        LiveDeviceConfig(
                            id = item.optString("id"),
                            deviceName = item.optString("deviceName"),
                            deviceType = item.optString("deviceType", "手机"),
                            playbackDeviceType = toPlaybackDeviceType(item.optString("playbackDeviceType", "ANDROID_APP")),
                            terminalType = runCatching {
                                // A valid stored terminalType is used as it is. Older records
                                // without one derive it from their playbackDeviceType string.
                                DeviceTerminalType.valueOf(item.optString("terminalType"))
                            }.getOrElse {
                                // Only the two legacy names map to legacy terminals. Anything
                                // else, including a missing value, becomes ANDROID_APP.
                                when (item.optString("playbackDeviceType")) {
                                    "LEGACY_EXTERNAL_A" -> DeviceTerminalType.LEGACY_EXTERNAL_A
                                    "LEGACY_EXTERNAL_B" -> DeviceTerminalType.LEGACY_EXTERNAL_B
                                    else -> DeviceTerminalType.ANDROID_APP
                                }
                            },
                            playbackCapabilities = parsePlaybackCapabilities(item.optJSONObject("playbackCapabilities")),
                            hardwareMacAddress = item.optString("hardwareMacAddress"),
                            backendHardwareDeviceId = item
                                .takeIf { it.has("backendHardwareDeviceId") && !it.isNull("backendHardwareDeviceId") }
                                ?.optInt("backendHardwareDeviceId"),
                            hardwareDeviceId = item.optString("hardwareDeviceId"),
                            hardwareBindingStatus = item.optString("hardwareBindingStatus"),
                            hardwareFirmwareVersion = item.optString("hardwareFirmwareVersion"),
                            hardwareLastHeartbeatAt = item.optLong("hardwareLastHeartbeatAt", 0L),
                            hardwareWifiRssi = item
                                .takeIf { it.has("hardwareWifiRssi") && !it.isNull("hardwareWifiRssi") }
                                ?.optInt("hardwareWifiRssi"),
                            hardwareAudioState = item.optString("hardwareAudioState", "IDLE"),
                            hardwareBootId = item.optString("hardwareBootId"),
                            hardwareUptimeSeconds = item.optLong("hardwareUptimeSeconds", 0L),
                            hardwareLastCommandStatus = item.optString("hardwareLastCommandStatus"),
                            hardwareLastError = item.optString("hardwareLastError"),
                            hardwareCacheState = item.optString("hardwareCacheState", "CACHE_EMPTY"),
                            hardwareCachePhysicalCapacity = item.optLong("hardwareCachePhysicalCapacity", 0L),
                            hardwareCacheProductCapacity = item.optLong("hardwareCacheProductCapacity", 0L),
                            hardwareCacheUsedCapacity = item.optLong("hardwareCacheUsedCapacity", 0L),
                            hardwareCacheAvailableCapacity = item.optLong("hardwareCacheAvailableCapacity", 0L),
                            hardwareCacheReadyCount = item.optInt("hardwareCacheReadyCount", 0),
                            hardwareCacheDownloadingCount = item.optInt("hardwareCacheDownloadingCount", 0),
                            hardwareCacheFailedCount = item.optInt("hardwareCacheFailedCount", 0),
                            hardwareCacheLastSyncAt = item.optLong("hardwareCacheLastSyncAt", 0L),
                            hardwareCacheConfigId = item.optString("hardwareCacheConfigId"),
                            hardwareCachePackageVersion = item.optString("hardwareCachePackageVersion"),
                            activeLiveSessionId = item.optString("activeLiveSessionId"),
                            activePlaybackEndpoint = item.optString("activePlaybackEndpoint"),
                            currentAiServiceProvider = item.optString("currentAiServiceProvider")
                                .takeIf(String::isNotBlank)
                                ?.let(::toHardwareAiServiceProviderOrNull),
                            desiredAiServiceProvider = item.optString("desiredAiServiceProvider")
                                .takeIf(String::isNotBlank)
                                ?.let(::toHardwareAiServiceProviderOrNull),
                            providerRestartRequired = item.optBoolean("providerRestartRequired", false),
                            providerConfiguredAt = item.optLong("providerConfiguredAt", 0L),
                            providerActivatedAt = item.optLong("providerActivatedAt", 0L),
                            outputMode = item.optString("outputMode", "LOCAL_SPEAKER"),
                            serverMode = item.optString("serverMode", "LOCAL_APP_PLAYBACK"),
                            status = toLiveDeviceStatus(item.optString("status", "OFFLINE")),
                            licenseKeys = parseLicenseKeys(item.optJSONArray("licenseKeys")),
                            todayUsedMinutes = item.optInt("todayUsedMinutes", 0),
                            usageDateKey = item.optString("usageDateKey"),
                            todayUsedSeconds = item.optLong(
                                "todayUsedSeconds",
                                item.optInt("todayUsedMinutes", 0).coerceAtLeast(0) * 60L
                            ),
                            activeSessionStartedAt = item.optLong("activeSessionStartedAt", 0L),
                            selectedConfigName = item.optString("selectedConfigName")
                                .ifBlank { legacyBoundConfigName }
                                .ifBlank { lastSuccessfulConfigName },
                            selectedPlatformName = item.optString("selectedPlatformName")
                                .ifBlank { lastSuccessfulPlatformName },
                            selectedConfigId = item.optString("selectedConfigId").ifBlank { lastSuccessfulConfigId },
                            selectedRoomName = item.optString("selectedRoomName")
                                .ifBlank { legacyRoomName }
                                .ifBlank { lastSuccessfulRoomName },
                            lastSuccessfulConfigId = lastSuccessfulConfigId,
                            lastSuccessfulConfigName = lastSuccessfulConfigName,
                            lastSuccessfulPlatformName = lastSuccessfulPlatformName,
                            lastSuccessfulRoomName = lastSuccessfulRoomName,
                            playbackState = parsePlaybackState(item.optJSONObject("playbackState")),
                            volume = item.optInt("volume", 70).coerceIn(0, 100),
                            preMuteVolume = item.optInt("preMuteVolume", item.optInt("volume", 70)).coerceIn(1, 100),
                            muted = item.optBoolean("muted", false),
                            enableAdminMessage = item.optBoolean("enableAdminMessage", true),
                            enableQueueMode = item.optBoolean("enableQueueMode", true),
                            remark = item.optString("remark"),
                            createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                            updatedAt = item.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }.filter { it.id.isNotBlank() && it.deviceName.isNotBlank() }
        } catch (e: Exception) {
            // Any exception, whether malformed JSON or a bad field, gives an empty list rather
            // than a partial one.
            emptyList()
        }
    }

    // A missing object gives the AndroidApp preset. A present object falls back per key, so older
    // records that lack a flag take the default shown for it.
    private fun parsePlaybackCapabilities(obj: JSONObject?): DevicePlaybackCapabilities {
        if (obj == null) return DevicePlaybackCapabilities.AndroidApp
        return DevicePlaybackCapabilities(
            supportsLocalFile = obj.optBoolean("supportsLocalFile", true),
            supportsRemoteAudioUrl = obj.optBoolean("supportsRemoteAudioUrl", false),
            supportsAudioAsset = obj.optBoolean("supportsAudioAsset", false),
            supportsPlaybackAck = obj.optBoolean("supportsPlaybackAck", true),
            supportsInterrupt = obj.optBoolean("supportsInterrupt", true),
            supportsVolumeControl = obj.optBoolean("supportsVolumeControl", true),
            supportsMute = obj.optBoolean("supportsMute", true),
            supportsOfflineQueue = obj.optBoolean("supportsOfflineQueue", false),
            supportsContentHashVerification = obj.optBoolean("supportsContentHashVerification", true)
        )
    }

    // Entries with a blank keyCode are dropped. A missing id gets a generated one that changes on
    // every parse until the list is written back.
    private fun parseLicenseKeys(array: JSONArray?): List<LicenseKeyConfig> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val keyCode = item.optString("keyCode")
                if (keyCode.isBlank()) continue
                add(
                    LicenseKeyConfig(
                        id = item.optString("id").ifBlank { "license_${System.currentTimeMillis()}_$index" },
                        keyCode = keyCode,
                        keyType = toLicenseKeyType(item.optString("keyType", LicenseKeyType.NORMAL.name)),
                        dailyLimitMinutes = item.optInt("dailyLimitMinutes", 240),
                        validFrom = item.optLong("validFrom", 0L),
                        validUntil = item.optLong("validUntil", 0L),
                        frozen = item.optBoolean("frozen", false),
                        activatedAt = item.optLong("activatedAt", System.currentTimeMillis()),
                        remark = item.optString("remark")
                    )
                )
            }
        }
    }

    // A missing object gives a default LivePlaybackState. A line number of zero or less, or JSON
    // null, which optInt reads as 0, is stored as null.
    private fun parsePlaybackState(obj: JSONObject?): LivePlaybackState {
        if (obj == null) return LivePlaybackState()
        return LivePlaybackState(
            status = toPlaybackStatus(obj.optString("status", LivePlaybackStatus.IDLE.name)),
            currentModuleName = obj.optString("currentModuleName"),
            currentText = obj.optString("currentText"),
            currentSourcePackName = obj.optString("currentSourcePackName"),
            currentSourceLineNumber = obj.takeIf { it.has("currentSourceLineNumber") }
                ?.optInt("currentSourceLineNumber")
                ?.takeIf { it > 0 },
            currentSceneType = obj.optString("currentSceneType", "COLD_SCENE"),
            currentAudioPath = obj.optString("currentAudioPath"),
            currentAudioUrl = obj.optString("currentAudioUrl"),
            currentResolvedAudioUrl = obj.optString("currentResolvedAudioUrl"),
            progressSeconds = obj.optInt("progressSeconds", 0),
            durationSeconds = obj.optInt("durationSeconds", 0),
            nextText = obj.optString("nextText"),
            queue = parsePlaybackQueue(obj.optJSONArray("queue")),
            history = parsePlaybackQueue(obj.optJSONArray("history")),
            updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
        )
    }

    // Items are kept even with blank text or path. playQueueItem skips an item whose file is
    // missing.
    private fun parsePlaybackQueue(array: JSONArray?): List<LivePlaybackQueueItem> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    LivePlaybackQueueItem(
                        id = item.optString("id").ifBlank { "queue_${System.currentTimeMillis()}_$index" },
                        moduleName = item.optString("moduleName"),
                        text = item.optString("text"),
                        sourcePackName = item.optString("sourcePackName"),
                        sourceLineNumber = item.takeIf { it.has("sourceLineNumber") }
                            ?.optInt("sourceLineNumber")
                            ?.takeIf { it > 0 },
                        sceneType = item.optString("sceneType", "COLD_SCENE"),
                        audioPath = item.optString("audioPath"),
                        audioUrl = item.optString("audioUrl"),
                        resolvedAudioUrl = item.optString("resolvedAudioUrl"),
                        durationSeconds = item.optInt("durationSeconds", 0)
                    )
                )
            }
        }
    }

    // Unknown or blank status names become OFFLINE.
    private fun toLiveDeviceStatus(value: String): LiveDeviceStatus {
        return try {
            LiveDeviceStatus.valueOf(value)
        } catch (e: Exception) {
            LiveDeviceStatus.OFFLINE
        }
    }

    // Unknown playback device types become ANDROID_APP, which then allows local playback.
    private fun toPlaybackDeviceType(value: String): LivePlaybackDeviceType {
        return try {
            LivePlaybackDeviceType.valueOf(value)
        } catch (e: Exception) {
            LivePlaybackDeviceType.ANDROID_APP
        }
    }

    // Unknown key types become NORMAL.
    private fun toLicenseKeyType(value: String): LicenseKeyType {
        return try {
            LicenseKeyType.valueOf(value)
        } catch (e: Exception) {
            LicenseKeyType.NORMAL
        }
    }

    // Unknown playback status names become IDLE.
    private fun toPlaybackStatus(value: String): LivePlaybackStatus {
        return try {
            LivePlaybackStatus.valueOf(value)
        } catch (e: Exception) {
            LivePlaybackStatus.IDLE
        }
    }

    // An unknown provider name gives null, which the device then treats as having no provider.
    private fun toHardwareAiServiceProviderOrNull(value: String): HardwareAiServiceProvider? {
        return runCatching { HardwareAiServiceProvider.valueOf(value) }.getOrNull()
    }
}

/**
 * A record qualifies only if it is the catalog's current config, is the one requested and is
 * ACTIVE. Requesting a config other than the current one returns null.
 */
internal fun resolveCatalogStartRecord(
    catalog: DirectorConfigCatalog,
    requestedConfigId: String,
): DirectorConfigRecord? {
    return catalog.records.firstOrNull { record ->
        record.configId == catalog.currentConfigId &&
            record.configId == requestedConfigId &&
            record.lifecycle == DirectorConfigLifecycle.ACTIVE
    }
}

/**
 * SEQUENCE keeps the given order, and any other mode, including null, shuffles. Only the first
 * item is compared with the previous text, so [A, B, C] with previous A becomes [B, C, A], and a
 * one-item round is returned even if it repeats.
 */
internal fun orderColdQueueItems(
    round: List<LivePlaybackQueueItem>,
    playMode: DirectorTtsPlayMode?,
    previousText: String,
): List<LivePlaybackQueueItem> {
    val ordered = if (playMode == DirectorTtsPlayMode.SEQUENCE) {
        round
    } else {
        round.shuffled()
    }
    // Avoid starting the round with the text that was just played.
    if (ordered.size <= 1 || ordered.first().text != previousText) return ordered
    // The matching item moves to the end of the round rather than being dropped, so the round
    // keeps every item.
    return ordered.drop(1) + ordered.first()
}
