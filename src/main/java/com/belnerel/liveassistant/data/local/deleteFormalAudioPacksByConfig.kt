/*
 * Deletes the formal audio packs stored under the given config id.
 */
package com.belnerel.liveassistant.data.local

internal suspend fun deleteFormalAudioPacksByConfig(service: ConfigLifecycleService, configId: String) {
    service.formalAudioPacks.deleteByConfigId(configId)
}
