/*
 * Deletes the TTS audio tasks stored under the given config id.
 */
package com.belnerel.liveassistant.data.local

internal suspend fun deleteTtsAudioTasksByConfig(service: ConfigLifecycleService, configId: String) {
    service.audioTasks.deleteByConfigId(configId)
}
