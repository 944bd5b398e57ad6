/*
 * Deletes the script audio states stored under the given config id.
 */
package com.belnerel.liveassistant.data.local

internal suspend fun deleteScriptAudioStatesByConfig(service: ConfigLifecycleService, configId: String) {
    service.scriptAudio.deleteByConfigId(configId)
}
