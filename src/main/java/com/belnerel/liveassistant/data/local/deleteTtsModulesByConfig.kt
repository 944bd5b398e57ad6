/*
 * Deletes the TTS modules stored under the given config id via the service.
 */
package com.belnerel.liveassistant.data.local

internal suspend fun deleteTtsModulesByConfig(service: ConfigLifecycleService, configId: String) {
    service.modules.deleteByConfigId(configId)
}
