/*
 * Deletes the basic settings stored under the given config id, via the service.
 */
package com.belnerel.liveassistant.data.local

internal suspend fun deleteBasicSettingsByConfig(service: ConfigLifecycleService, configId: String) {
    service.basic.deleteByConfigId(configId)
}
