package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.model.DeviceTerminalType
import com.belnerel.liveassistant.domain.model.HardwareAiServiceProvider
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import kotlinx.coroutines.flow.first

class LiveDeviceStore(
    private val context: Context,
    private val catalogStore: DirectorConfigCatalogStore
) {

    private companion object

    private object Keys {
        val DEVICES_JSON = stringPreferencesKey("live_devices_json")
    }

    suspend fun acknowledgeHardwareAiServiceProviderRestart(
        deviceId: String,
        provider: HardwareAiServiceProvider
    ): Result<Unit> = runCatching {
        // edit runs the whole read-modify-write as one update; any exception thrown inside, such
        // as an unknown id or a failed require, leaves the stored JSON unchanged, and runCatching
        // returns it as a failure.
        context.liveDeviceDataStore.edit { prefs ->
            val devices = parseDevices(prefs[Keys.DEVICES_JSON].orEmpty())
            val target = devices.firstOrNull { it.id == deviceId }
                ?: error("设备不存在")
            // Only LEGACY_EXTERNAL_A devices whose saved desired provider equals the confirmed one
            // may be acknowledged.
            require(target.terminalType == DeviceTerminalType.LEGACY_EXTERNAL_A) { "当前终端不支持此旧版服务商确认" }
            require(target.desiredAiServiceProvider == provider) { "设备确认的服务商与已保存选择不一致" }
            // One timestamp keeps lastDeviceAckAnchor and updatedAt equal for this
            // acknowledgement.
            val now = System.currentTimeMillis()
            // Record the confirmed provider on the matching device and clear its pending restart
            val updated = devices.map { device ->
                if (device.id != deviceId) return@map device
                device.copy(
                    lastAcceptedAiServiceProvider = provider,
                    aiServiceProviderRestartRequired = false,
                    lastDeviceAckAnchor = now,
                    updatedAt = now
                )
            }
            prefs[Keys.DEVICES_JSON] = updated.toJsonText()
        }
    }

    suspend fun startDirectorPlayback(
        deviceId: String,
        backendSettings: BossBackendSettings? = null
    ): Result<Unit> {
        // Takes the catalog's current value once; with no current config it fails without starting
        // playback.
        val configId = catalogStore.catalogFlow.first().currentConfigId
            ?: return Result.failure(IllegalStateException("当前没有可用导播配置"))
        return startDirectorPlayback(deviceId, configId, backendSettings)
    }

}
