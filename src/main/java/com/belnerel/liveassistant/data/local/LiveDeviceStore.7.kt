package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import com.belnerel.liveassistant.domain.audio.UnifiedPlaybackScheduler
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LiveDeviceStatus
import com.belnerel.liveassistant.domain.model.LivePlaybackDeviceType
import com.belnerel.liveassistant.domain.model.LivePlaybackState
import com.belnerel.liveassistant.domain.model.LivePlaybackStatus
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Persists device configs as one JSON string in DataStore and routes admin broadcasts to Android
 * app devices through LiveAudioPlaybackCoordinator.
 */
class LiveDeviceStore(
    private val context: Context,
    private val playbackScheduler: UnifiedPlaybackScheduler,
    private val playbackScope: CoroutineScope,
) {
    /**
     * A missing key is read as an empty string, so parseDevices receives "" rather than null.
     */
    private val devicesFlow: Flow<List<LiveDeviceConfig>> = context.liveDeviceDataStore.data.map { preferences ->
        parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
    }

    private object Keys {
        val DEVICES_JSON = stringPreferencesKey("live_devices_json")
    }

    /**
     * The device stays in the stored list, marked OFFLINE with its platforms and playback state
     * reset; it is not removed. Its player is released before the stored state is rewritten.
     */
    suspend fun unbindLocalDevice(deviceId: String) {
        releaseDevicePlayer(deviceId)
        context.liveDeviceDataStore.edit { preferences ->
            val current = parseDevices(preferences[Keys.DEVICES_JSON].orEmpty())
                .map { device ->
                    if (device.id == deviceId) {
                        device.copy(
                            status = LiveDeviceStatus.OFFLINE,
                            boundPlatforms = emptyList(),
                            playbackState = LivePlaybackState(),
                            updatedAtMs = System.currentTimeMillis()
                        )
                    } else {
                        device
                    }
                }
            preferences[Keys.DEVICES_JSON] = current.toJsonText()
        }
    }

    suspend fun playAdminBroadcast(
        deviceId: String,
        text: String,
        localAudioPath: String,
        onStarted: () -> Unit = {},
        onCompleted: () -> Unit = {},
        onError: (String) -> Unit = {},
    ): Boolean {
        cancelProgressJob(deviceId)
        // Written inside the edit lambda and read after it. The defaults never reach
        // setOutputLevel, because without a matching Android device the method returns false
        // first.
        var sourceDeviceIsAndroid = false
        var sourceDeviceVolume = 70
        var sourceDeviceMuted = false
        context.liveDeviceDataStore.edit { preferences ->
            preferences[Keys.DEVICES_JSON] = parseDevices(preferences[Keys.DEVICES_JSON].orEmpty()).map { device ->
                // Admin broadcasts are only played on Android app devices.
                if (device.id == deviceId && device.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP) {
                    sourceDeviceIsAndroid = true
                    sourceDeviceVolume = device.volume
                    sourceDeviceMuted = device.muted
                    device.copy(
                        playbackState = device.playbackState.copy(
                            status = LivePlaybackStatus.PLAYING,
                            currentPlatform = "管理员消息",
                            currentContent = text,
                            currentUserName = "",
                            currentEventId = null,
                            audioStrategy = "ADMIN_BROADCAST",
                            currentAudioPath = localAudioPath,
                            nextAudioPath = "",
                            errorMessage = "",
                            positionSeconds = 0,
                            durationSeconds = 0,
                            currentText = device.playbackState.queue.firstOrNull()?.text.orEmpty(),
                            updatedAtMs = System.currentTimeMillis()
                        ),
                        updatedAtMs = System.currentTimeMillis()
                    )
                } else {
                    device
                }
            }.toJsonText()
        }
        // False when the id is unknown or the device is not ANDROID_APP. The JSON is still
        // rewritten then, with no device changed.
        if (!sourceDeviceIsAndroid) return false
        // Applied before the interrupt so the broadcast plays at the device's stored volume and
        // mute setting.
        LiveAudioPlaybackCoordinator.setOutputLevel(sourceDeviceVolume, sourceDeviceMuted)
        LiveAudioPlaybackCoordinator.interruptWithAdminBroadcast(
            LiveAudioPlaybackRequest(
                id = "admin_${deviceId}_${System.currentTimeMillis()}",
                sceneType = LiveAudioSceneType.ADMIN_BROADCAST,
                deviceId = deviceId,
                displayText = text,
                localAudioPath = localAudioPath,
                onStarted = {
                    playbackScope.launch { adminBroadcastStarted(deviceId, localAudioPath, text) }
                    onStarted()
                },
                onCompleted = {
                    playbackScheduler.onPlaybackCompleted()
                    playbackScope.launch { adminBroadcastCompleted(deviceId, localAudioPath, text) }
                    onCompleted()
                },
                onFailed = { message ->
                    playbackScope.launch { adminBroadcastFailed(deviceId, localAudioPath, text) }
                    onError(message)
                }
            )
        )
        return true
    }

    suspend fun stopAdminBroadcast(deviceId: String) {
        // Read before stopAndClear so the expected path and text describe what was playing. Both
        // are null if the device is unknown.
        val currentPlaybackState = devicesFlow.first().firstOrNull { it.id == deviceId }?.playbackState
        LiveAudioPlaybackCoordinator.stopAndClear()
        resumeNormalPlaybackAfterAdminBroadcast(
            deviceId = deviceId,
            expectedAudioPath = currentPlaybackState?.currentAudioPath,
            expectedText = currentPlaybackState?.currentText
        )
    }

    suspend fun clearDevices() {
        // Clears every key in this DataStore, not only the device list.
        context.liveDeviceDataStore.edit { it.clear() }
    }

    private suspend fun resumeNormalPlaybackAfterAdminBroadcast(
        deviceId: String,
        expectedAudioPath: String?,
        expectedText: String?,
    ) {
        cancelProgressJob(deviceId)
        advancePlaybackQueue(deviceId, expectedAudioPath, expectedText)
    }
}
