/*
 * Sends the edited text and optional enabled flag for one script item to the backend. On success
 * it drops the config's local audio cache and calls reload; on failure it shows the error text.
 * Busy stays true until either path finishes.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem

internal suspend fun updateScriptItemAndSync(
    api: BossBackendApi,
    settings: BossBackendSettings,
    item: BossFormalScriptItem,
    text: String,
    enabled: Boolean?,
    busy: MutableState<Boolean>,
    localCache: FormalServerAudioCacheRepository,
    configId: String,
    refresh: MutableIntState,
    message: MutableState<String>
) {
    busy.value = true
    api.updateFormalScriptItem(
        settings.baseUrl,
        settings.token,
        item.scriptItemId,
        text,
        enabled
    ).onSuccess {
        // 更新成功后清掉本地缓存
        localCache.remove(configId)
        reload(refresh)
    }.onFailure { message.value = it.message ?: "更新失败" }
    busy.value = false
}
