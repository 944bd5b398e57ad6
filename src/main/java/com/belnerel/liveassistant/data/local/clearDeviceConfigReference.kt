/*
 * Hands the config id to the device store to clear its config reference.
 */
package com.belnerel.liveassistant.data.local

internal suspend fun clearDeviceConfigReference(service: ConfigLifecycleService, configId: String) {
    service.devices.clearConfigReference(configId)
}
