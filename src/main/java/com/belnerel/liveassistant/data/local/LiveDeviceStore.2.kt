package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.model.DeviceTerminalType
import com.belnerel.liveassistant.domain.model.HardwareAiServiceProvider
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LiveDeviceStatus

// Stores the live device list as JSON text in DataStore.
class LiveDeviceStore(private val context: Context) {
    private companion object

    private object Keys {
        val DEVICES_JSON = stringPreferencesKey("live_devices_json")

    }

    suspend fun migrateConfigId(oldConfigId: String, newConfigId: String): Int {
        var affected = 0
        // Reading and writing inside one edit makes this an atomic read-modify-write, so
        // concurrent updates to the list are not lost.
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            prefs[Keys.DEVICES_JSON] = toJsonText(
                devices.map { device ->
                    val selectedMatched = device.selectedConfigId == oldConfigId
                    val lastMatched = device.lastSuccessfulConfigId == oldConfigId
                    // A device is counted once even when both its selected and last successful ids
                    // match.
                    if (selectedMatched || lastMatched) affected++
                    device.copy(
                        selectedConfigId = if (selectedMatched) newConfigId else device.selectedConfigId,
                        lastSuccessfulConfigId = if (lastMatched) newConfigId else device.lastSuccessfulConfigId
                    )
                }
            )
        }
        return affected
    }

    // Only a matching selected config counts; the last successful config id is kept.
    suspend fun clearConfigReference(configId: String): Int {
        var affected = 0
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            prefs[Keys.DEVICES_JSON] = toJsonText(
                devices.map { device ->
                    if (device.selectedConfigId == configId) {
                        affected++
                        device.copy(
                            selectedConfigId = "",
                            selectedConfigName = "",
                            selectedConfigProvider = "",
                            selectedConfigModel = ""
                        )
                    } else {
                        device
                    }
                }
            )
        }
        return affected
    }

    suspend fun updateDeviceStatus(deviceId: String, status: LiveDeviceStatus) {
        context.liveDeviceDataStore.edit { prefs ->
            val current = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            // An unknown deviceId leaves the list unchanged and raises no error.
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

    suspend fun saveDesiredHardwareAiServiceProvider(
        deviceId: String,
        provider: HardwareAiServiceProvider
    ): Result<Unit> = runCatching {
        // A throw inside edit aborts the write, and runCatching returns it as a failure:
        // IllegalStateException for a missing device, IllegalArgumentException for another
        // terminal type.
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            val device = devices.firstOrNull { it.id == deviceId }
                ?: error("设备不存在")
            require(device.terminalType == DeviceTerminalType.LEGACY_EXTERNAL_A) { "当前终端不支持此旧版服务商设置" }
            // One timestamp is shared, so desiredUpdatedAt always equals updatedAt.
            val updatedAt = System.currentTimeMillis()
            prefs[Keys.DEVICES_JSON] = toJsonText(
                devices.map { item ->
                    if (item.id == deviceId) {
                        item.copy(
                            desiredAiServiceProvider = provider,
                            aiServiceProviderChanged = item.currentAiServiceProvider != provider,
                            desiredUpdatedAt = updatedAt,
                            updatedAt = updatedAt
                        )
                    } else {
                        item
                    }
                }
            )
        }
    }

}
