package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.model.LicenseKeyConfig
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LiveDeviceStatus
import com.belnerel.liveassistant.domain.model.LivePlaybackDeviceType
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Keeps the live device list as one JSON string in DataStore; every update rewrites the whole list
 * and changes only the device whose id matches.
 */
class LiveDeviceStore(
    private val context: Context,
) {
    private val devicesFlow: Flow<List<LiveDeviceConfig>> =
        context.liveDeviceDataStore.data.map { prefs ->
            parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
        }

    private object Keys {
        val DEVICES_JSON = stringPreferencesKey("live_devices_json")
    }

    suspend fun skipCurrentPlayback(deviceId: String) {
        // Captured before the player is released, so the queue advance is matched against the item
        // that was current at skip time; an unknown id passes nulls for both.
        val status = devicesFlow.first()
            .firstOrNull { it.id == deviceId }
            ?.playbackState
        releaseDevicePlayer(deviceId)
        advancePlaybackQueue(
            deviceId = deviceId,
            expectedAudioPath = status?.currentAudioPath,
            expectedText = status?.currentText
        )
    }

    suspend fun updateDeviceVolume(deviceId: String, volume: Int) {
        // Out-of-range input is clamped: 120 becomes 100, -5 becomes 0.
        val safeVolume = volume.coerceIn(0, 100)
        // Read, modify and write happen inside one DataStore edit, so concurrent updates to other
        // devices are not lost.
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty()).map { device ->
                if (device.id == deviceId) {
                    // A volume of 0 mutes the device and keeps the last audible volume
                    val muted = safeVolume == 0
                    // Only ANDROID_APP devices drive the in-app audio output; other types just
                    // persist the setting.
                    if (device.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP) {
                        LiveAudioPlaybackCoordinator.setOutputLevel(safeVolume, muted)
                    }
                    // Muting keeps the previous volume (at least 1) instead of storing 0, so
                    // unmuting restores an audible level: stored 0 becomes 1.
                    val volumeToStore = if (muted) device.volume.coerceAtLeast(1) else safeVolume
                    device.copy(
                        volume = volumeToStore,
                        preMuteVolume = volumeToStore,
                        muted = muted,
                        updatedAtMillis = System.currentTimeMillis(),
                    )
                } else {
                    device
                }
            }
            prefs[Keys.DEVICES_JSON] = devices.toJsonText()
        }
    }

    suspend fun updateDeviceMuted(deviceId: String, muted: Boolean) {
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty()).map { device ->
                if (device.id == deviceId) {
                    // Clamped so unmuting never restores silence or an over-range level: 0 becomes
                    // 1, 150 becomes 100.
                    val volume = device.preMuteVolume.coerceIn(1, 100)
                    if (device.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP) {
                        LiveAudioPlaybackCoordinator.setOutputLevel(volume, muted)
                    }
                    val volumeToStore = if (muted) device.volume.coerceAtLeast(1) else volume
                    device.copy(
                        volume = volumeToStore,
                        preMuteVolume = volumeToStore,
                        muted = muted,
                        updatedAtMillis = System.currentTimeMillis(),
                    )
                } else {
                    device
                }
            }
            prefs[Keys.DEVICES_JSON] = devices.toJsonText()
        }
    }

    suspend fun bindLicenseKey(deviceId: String, licenseKey: LicenseKeyConfig) {
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty()).map { device ->
                if (device.id == deviceId) {
                    // At most one key per code, ignoring case; a rebound key replaces the old one
                    // and moves to the end.
                    val keys = device.licenseKeys
                        .filterNot { existing -> existing.keyCode.equals(licenseKey.keyCode, ignoreCase = true) }
                        .plus(licenseKey)
                    device.copy(
                        licenseKeys = keys,
                        updatedAtMillis = System.currentTimeMillis(),
                    )
                } else {
                    device
                }
            }
            prefs[Keys.DEVICES_JSON] = devices.toJsonText()
        }
    }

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
                        directorConfigId = configId,
                        directorConfigName = configName,
                        platformName = platformName,
                        roomName = roomName,
                        updatedAtMillis = System.currentTimeMillis(),
                    )
                } else {
                    device
                }
            }
            prefs[Keys.DEVICES_JSON] = devices.toJsonText()
        }
    }

    suspend fun disconnectDevice(deviceId: String) {
        // Playback stops before the device is marked OFFLINE.
        stopDirectorPlayback(deviceId)
        updateDeviceStatus(deviceId, LiveDeviceStatus.OFFLINE)
    }

}
