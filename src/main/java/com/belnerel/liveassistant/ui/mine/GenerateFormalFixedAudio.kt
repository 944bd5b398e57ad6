/*
 * Asks the backend to generate fixed audio for one script item on the given device while busy is
 * set; on success the config's local cache is cleared and resynchronized before the refresh
 * counter is bumped, and on failure the error text is shown.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem

internal suspend fun generateFormalFixedAudio(
    backend: BossBackendApi,
    settings: BossBackendSettings,
    item: BossFormalScriptItem,
    deviceId: Int,
    busy: MutableState<Boolean>,
    localCache: FormalServerAudioCacheRepository,
    configId: String,
    refresh: MutableIntState,
    message: MutableState<String>
) {
    busy.value = true
    backend.generateFixedAudio(
        settings.baseUrl,
        settings.token,
        listOf(item.scriptItemId),
        deviceId,
        "android-formal-${item.scriptItemId}"
    ).onSuccess {
        localCache.remove(configId)
        // Wrapping in runCatching drops any sync error, so a failed resync still lets the refresh
        // counter advance.
        runCatching { localCache.synchronize(configId) }
        refresh.intValue += 1
    }.onFailure {
        message.value = it.message ?: "生成失败"
    }
    busy.value = false
}
