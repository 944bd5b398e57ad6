/*
 * Deletes the speech packs stored under the given config id via the service.
 */
package com.belnerel.liveassistant.data.local

internal suspend fun deleteSpeechPacksByConfig(service: ConfigLifecycleService, configId: String) {
    service.speechPacks.deleteByConfigId(configId)
}
