/*
 * Adds the draft text as one new script item to the selected config and module on the backend. On
 * success it removes that config's local cache entry, empties the draft and calls reload; on
 * failure it writes the error, or a fixed fallback text, to message.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository

internal suspend fun addScriptItem(
    api: BossBackendApi,
    settings: BossBackendSettings,
    selectedConfigId: String,
    moduleType: String,
    busy: MutableState<Boolean>,
    newText: MutableState<String>,
    localCache: FormalServerAudioCacheRepository,
    refreshToken: MutableIntState,
    message: MutableState<String>,
) {
    busy.value = true
    // The single draft is sent as a one-element list through the same call used for batch import.
    api.addFormalScriptItems(settings.baseUrl, settings.token, selectedConfigId, moduleType, listOf(newText.value))
        .onSuccess {
            localCache.remove(selectedConfigId)
            newText.value = ""
            reload(refreshToken)
        }
        .onFailure { error -> message.value = error.message ?: "保存失败" }
    busy.value = false
}
