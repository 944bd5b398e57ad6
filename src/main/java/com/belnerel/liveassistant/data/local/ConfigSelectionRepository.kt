/*
 * Switches the catalog's current director config and copies the chosen record's id, config name,
 * platform and room name onto devices. Each switch first looks the id up in the catalog records,
 * so an unknown id throws before anything changes.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import kotlinx.coroutines.flow.first

class ConfigSelectionRepository(context: Context) {
    private val app = context.applicationContext
    private val catalog = DirectorConfigCatalogStore(app)
    private val devices = LiveDeviceStoreRegistry.get(app)

    /**
     * Switches the current config, then binds it to this one device, whether or not that device is
     * running.
     */
    suspend fun selectForDevice(deviceId: String, configId: String) {
        val record = requireActive(configId)
        catalog.switchCurrent(configId)
        devices.selectDirectorConfig(
            deviceId = deviceId,
            configId = record.configId,
            configName = record.config.configName,
            platformName = record.room.platform,
            roomName = record.config.roomName,
        )
    }

    /**
     * Binds the config to each stopped device whose selection is blank or not among the catalog
     * ids; running devices keep theirs. Example: a stopped device with "b" selected and catalog
     * ids {"a","c"} is rebound.
     */
    suspend fun activateCompletedConfig(configId: String) {
        val record = requireActive(configId)
        val activeIds = catalog.recordsFlow.first().map { it.configId }.toSet()
        catalog.switchCurrent(configId)
        devices.devicesFlow.first()
            .filter { shouldAutoBindCompletedConfig(it.isRunning, it.selectedConfigId, activeIds) }
            .forEach { device ->
                devices.selectDirectorConfig(
                    deviceId = device.id,
                    configId = record.configId,
                    configName = record.config.configName,
                    platformName = record.room.platform,
                    roomName = record.config.roomName,
                )
            }
    }

    suspend fun clearCurrentConfig() {
        catalog.clearCurrent()
    }

    /**
     * Reads one snapshot of the catalog records and throws IllegalArgumentException when no record
     * has this id.
     */
    private suspend fun requireActive(configId: String): DirectorConfigRecord =
        catalog.recordsFlow.first().firstOrNull { it.configId == configId }
            ?: throw IllegalArgumentException("Unknown active configId")
}
