/*
 * Deletes the server audio for one formal script item while busy is set; on success it drops the
 * config's local audio cache and bumps the refresh counter, and on failure it shows the error text
 * or a fixed fallback.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem

internal suspend fun deleteFormalFixedAudio(
    backend: BossBackendApi,
    settings: BossBackendSettings,
    item: BossFormalScriptItem,
    busy: MutableState<Boolean>,
    localCache: FormalServerAudioCacheRepository,
    configId: String,
    refresh: MutableIntState,
    message: MutableState<String>
) {
    busy.value = true
    backend.deleteFormalScriptAudio(settings.baseUrl, settings.token, item.scriptItemId).onSuccess {
        localCache.remove(configId)
        // The counter only grows, so each successful delete yields a new value to react to.
        refresh.intValue += 1
    }.onFailure {
        message.value = it.message ?: "删除音频失败"
    }
    busy.value = false
}
