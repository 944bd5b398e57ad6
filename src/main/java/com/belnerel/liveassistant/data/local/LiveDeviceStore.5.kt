package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.DirectorRuntimeStatus
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionExecutionRuntimeRegistry
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LiveDeviceStatus
import com.belnerel.liveassistant.domain.model.LivePlaybackDeviceType
import com.belnerel.liveassistant.domain.model.LivePlaybackStatus
import com.belnerel.liveassistant.service.DirectorPlaybackService
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class LiveDeviceStore(
    private val context: Context,
    private val runtimeInstructionStore: RuntimeInstructionStore,
) {
    private val devicesFlow: Flow<List<LiveDeviceConfig>> = context.liveDeviceDataStore.data.map { preferences ->
        parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
    }

    /**
     * Created on first gateway call, not with the store.
     */
    private val gatewayBackendClient: BossBackendClient by lazy { BossBackendClient() }

    private companion object

    private object Keys {
        val DEVICES_JSON = stringPreferencesKey("live_devices_json")
    }

    /**
     * Order matters: loops, scheduled broadcasts, the runtime session and the player are all
     * stopped before the stored state says FINISHED.
     */
    suspend fun stopDirectorPlayback(deviceId: String) {
        // Captured once so the used seconds and the usage date key come from the same instant.
        val stoppedAt = System.currentTimeMillis()
        cancelColdLoopJob(deviceId)
        cancelScheduledBroadcasts(deviceId)
        RuntimeInstructionExecutionRuntimeRegistry.stopSession(deviceId)
        releaseDevicePlayer(deviceId)
        // Devices are re-parsed inside edit, so the update is applied to the latest stored list,
        // not to an earlier read.
        context.liveDeviceDataStore.edit { preferences ->
            val devices = parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
            val updated = devices.map { device ->
                if (device.id != deviceId) return@map device
                val activeSeconds = device.effectiveUsedSeconds(stoppedAt)
                val activeKey = device.currentUsageDateKey(stoppedAt)
                // Minutes are truncated from seconds, e.g. 119 seconds stores 1 minute.
                device.copy(
                    status = LiveDeviceStatus.ONLINE,
                    usedTimeMinutes = (activeSeconds / 60L).toInt(),
                    usedTimeDateKey = activeKey,
                    usedTimeSeconds = activeSeconds,
                    usageActiveStartedAtMillis = 0L,
                    playbackState = device.playbackState.copy(
                        status = LivePlaybackStatus.FINISHED,
                        currentApplicationName = "",
                        currentAction = "",
                        currentInstruction = "",
                        instructionId = "",
                        audioUrl = "",
                        textToSpeech = "",
                        progressFrame = 0,
                        totalFrames = 0,
                        progressLabel = "",
                        nextApplicationNames = emptyList(),
                        lastErrorMessage = null,
                        updatedAtMillis = System.currentTimeMillis(),
                    ),
                    updatedAtMillis = System.currentTimeMillis(),
                )
            }
            preferences[Keys.DEVICES_JSON] = updated.toJsonText()
        }
        // Cleared only after the stop has been persisted.
        runtimeInstructionStore.clearCurrent(deviceId)
        // Keep the playback service alive while another app-played device is still running.
        val remainingRunning = devicesFlow.first().any { dev ->
            dev.id != deviceId &&
                dev.isRunning() &&
                dev.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP
        }
        // Only running ANDROID_APP devices other than this one keep the service alive.
        if (!remainingRunning) {
            DirectorPlaybackService.stop(context)
        }
    }

    suspend fun startGatewayDirector(
        deviceId: String,
        configId: String,
        backendSettings: BossBackendSettings?,
    ): Result<DirectorRuntimeStatus> {
        if (backendSettings == null) return Result.failure(IllegalStateException("后端设置不可用"))
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            return Result.failure(IllegalStateException("请先到后端联调测试页登录并配置 Base URL"))
        }
        // An unknown deviceId fails before any network call.
        val device = devicesFlow.first().firstOrNull { it.id == deviceId }
            ?: return Result.failure(IllegalStateException("设备不存在"))
        // A whitespace-only MAC counts as missing.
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
        // getOrThrow cannot throw here because isSuccess was checked. A success with running false
        // leaves the stored status unchanged but is still returned.
        if (result.isSuccess && result.getOrThrow().running) {
            updateDeviceStatus(deviceId, LiveDeviceStatus.RUNNING)
        }
        return result
    }

    suspend fun stopGatewayDirector(
        deviceId: String,
        configId: String,
        backendSettings: BossBackendSettings?,
    ): Result<DirectorRuntimeStatus> {
        if (backendSettings == null) return Result.failure(IllegalStateException("后端设置不可用"))
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            return Result.failure(IllegalStateException("请先到后端联调测试页登录并配置 Base URL"))
        }
        // Stopping needs neither the device record nor its MAC, only the config id.
        val result = gatewayBackendClient.stopGatewayDirector(
            baseUrl = backendSettings.baseUrl,
            token = backendSettings.token,
            configId = configId,
        )
        // The status goes back to ONLINE only when the backend confirms the director is no longer
        // running.
        if (result.isSuccess && !result.getOrThrow().running) {
            updateDeviceStatus(deviceId, LiveDeviceStatus.ONLINE)
        }
        return result
    }

    suspend fun pausePlayback(deviceId: String) {
        // The coordinator acts on whatever is currently playing. The status for deviceId changes
        // only if the pause took effect.
        if (LiveAudioPlaybackCoordinator.pauseCurrent()) {
            updatePlaybackStatus(deviceId, LivePlaybackStatus.PAUSED)
        }
    }

    suspend fun resumePlayback(deviceId: String) {
        if (LiveAudioPlaybackCoordinator.resumeCurrent()) {
            updatePlaybackStatus(deviceId, LivePlaybackStatus.PLAYING)
        }
    }

}
