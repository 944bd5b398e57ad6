/*
 * Deletes one script item by its id on the backend. On success it removes the selected config's
 * local cache entry and calls reload; otherwise message gets the error text or a fallback.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem

internal suspend fun removeScriptItem(
    api: BossBackendApi,
    settings: BossBackendSettings,
    item: BossFormalScriptItem,
    busy: MutableState<Boolean>,
    localCache: FormalServerAudioCacheRepository,
    selectedConfigId: String,
    refreshToken: MutableIntState,
    message: MutableState<String>,
) {
    busy.value = true
    // Only the item id goes to the server; selectedConfigId is used just to choose which cache
    // entry to clear.
    api.deleteFormalScriptItem(settings.baseUrl, settings.token, item.scriptItemId)
        .onSuccess {
            localCache.remove(selectedConfigId)
            reload(refreshToken)
        }
        .onFailure { error -> message.value = error.message ?: "删除话术失败" }
    busy.value = false
}
