package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.belnerel.liveassistant.domain.audio.DirectorVoiceReadiness
import com.belnerel.liveassistant.domain.audio.UnifiedPlaybackScheduler
import com.belnerel.liveassistant.domain.audio.UnifiedPlaybackTaskFactory
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.UnifiedTaskType
import com.belnerel.liveassistant.service.DirectorPlaybackService
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.liveDeviceDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "live_devices"
)

class LiveDeviceStore(private val context: Context) {
    private val catalogStore = DirectorConfigCatalogStore(context)
    private val runtimeInstructionStore = RuntimeInstructionStore(context)

    private val playbackScheduler = UnifiedPlaybackScheduler()

    // A missing "devices" key reads as an empty list; distinctUntilChanged drops repeated equal
    // lists.
    private val devicesFlow: Flow<List<LiveDeviceConfig>> = context.liveDeviceDataStore.data.map { prefs ->
        prefs[stringPreferencesKey("devices")]
            ?.let { decodeLiveDevices(it) }
            ?: emptyList()
    }.distinctUntilChanged()

    suspend fun startDirectorPlayback(
        deviceId: String,
        configId: String,
        backendSettings: BossBackendSettings?
    ): Result<Unit> {
        // Every precondition failure is returned as Result.failure rather than thrown, and nothing
        // is persisted or played before all checks pass.
        if (backendSettings == null) {
            return Result.failure(IllegalStateException("后端设置不可用"))
        }
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            return Result.failure(IllegalStateException("请先到后端联调测试页登录并配置 Base URL"))
        }

        val device = devicesFlow.first().firstOrNull { it.id == deviceId }
            ?: return Result.failure(IllegalStateException("设备不存在"))

        val canStart = device.supportsLocalAndroidPlayback() && device.canStartDirector()
        if (!canStart) {
            return Result.failure(IllegalStateException("设备当前不满足开始导播条件"))
        }

        val catalog = catalogStore.catalogFlow.first()
        val requestedConfig = resolveCatalogStartRecord(catalog, configId)?.config
            ?: return Result.failure(IllegalStateException("当前没有可用导播配置"))
        // Start is refused when the device's stored selection differs from the config resolved
        // from the catalog.
        if (device.selectedConfigId != requestedConfig.id) {
            return Result.failure(IllegalStateException("当前配置与设备选择不一致，请重新选择配置"))
        }

        val config = requestedConfig
        val applicationContext = context.applicationContext
        val basicSettingsStore = DirectorBasicSettingsStore(applicationContext)
        val basicSettings = basicSettingsStore.settingsFlow.first().firstOrNull { it.configId == config.id }
        val selectedVoiceId = basicSettings?.voiceId.orEmpty()
        // With no basic settings for this config, the voice id is empty and previewedAt is 0,
        // which is passed on as-is.
        val hasPreviewed = DirectorVoiceReadiness.isSelectedAndPreviewed(
            voiceId = selectedVoiceId,
            previewedVoiceId = basicSettings?.voicePreviewedVoiceId.orEmpty(),
            previewedAt = basicSettings?.voicePreviewedAt ?: 0L
        )
        if (!hasPreviewed) {
            return Result.failure(IllegalStateException("请先在“我的 → 声音与音色”选择并试听当前配置的声音"))
        }

        val playableColdSceneQueue = buildPlayableColdQueue(
            config = config,
            selectedVoiceId = selectedVoiceId
        )
        if (playableColdSceneQueue.isEmpty()) {
            return Result.failure(IllegalStateException("当前配置没有可播放的冷场固定音频，请先完成话术与音频准备"))
        }

        val ttsModuleStore = DirectorTtsModuleStore(applicationContext)
        val ttsModules = ttsModuleStore.modulesFlow(config.id).first()
        val coldSceneModule = ttsModules.firstOrNull { it.moduleKey == "cold_scene" }
        val orderedQueue = orderColdQueue(
            round = playableColdSceneQueue,
            playMode = coldSceneModule?.playMode,
            previousText = ""
        )
        // Clears any tasks left from an earlier start before the new ordered queue is enqueued.
        playbackScheduler.reset()
        orderedQueue.forEach { item ->
            playbackScheduler.enqueue(
                UnifiedPlaybackTaskFactory.buildFromAsset(
                    configId = config.id,
                    assetPath = item.audioPath,
                    sourceId = item.id,
                    contentId = item.id,
                    text = item.text,
                    taskType = UnifiedTaskType.COLD_SCENE,
                    interruptible = coldSceneModule == null || coldSceneModule.canBeInterrupted
                )
            )
        }

        runtimeInstructionStore.getActiveForDevice(deviceId, config.id)?.let { activeInstruction ->
            runtimeInstructionStore.bindLiveSession(activeInstruction.instructionId, deviceId)
        }
        // Pending broadcasts and the device's current player are stopped before the output level
        // is set and the first item plays.
        cancelScheduledBroadcasts(deviceId)
        releaseDevicePlayer(deviceId)
        LiveAudioPlaybackCoordinator.setOutputLevel(device.volume, device.muted)

        // The stored device state starts from the playable queue as built, not the ordered one
        val firstQueueItem = playableColdSceneQueue.first()
        val nextQueue = playableColdSceneQueue.drop(1)
        val now = System.currentTimeMillis()
        // The device list is read again inside edit instead of reusing the snapshot from
        // devicesFlow, so changes written since that read are kept.
        context.liveDeviceDataStore.edit { prefs ->
            val devices = prefs[stringPreferencesKey("devices")]
                ?.let { decodeLiveDevices(it) }
                .orEmpty()
            val updatedDevices = devices.updateDevice(deviceId) {
                it.copy(
                    directorStatus = DirectorStatus.Opened,
                    activeConfigId = config.id,
                    activeConfigName = config.name,
                    runtimeSessionKey = "$deviceId:${config.id}",
                    lastBatchId = "",
                    defaultDelivery = "",
                    searchSources = emptyList(),
                    actionItems = emptyList(),
                    coldSceneQueue = nextQueue.map { toStoredColdSceneQueueItem(it) },
                    currentScriptText = firstQueueItem.text,
                    currentAudioPath = firstQueueItem.audioPath,
                    lastActionText = "开始导播｜${config.name}",
                    lastTriggerAt = now,
                    updatedAt = now
                )
            }
            prefs[stringPreferencesKey("devices")] = encodeLiveDevices(updatedDevices)
        }

        // The device state is written as Opened before the service starts and the first item
        // plays.
        DirectorPlaybackService.start(context)
        playQueueItem(deviceId, firstQueueItem)
        startScheduledBroadcasts(deviceId, config.id)
        return Result.success(Unit)
    }

    private companion object
}
