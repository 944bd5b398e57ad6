/*
 * Imports already-split lines as script items in a single backend call for the selected config and
 * module. Success drops that config's cached entry, clears the batch input and calls reload;
 * failure writes the error, or a fallback text, to message.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository

internal suspend fun batchImportScriptItems(
    api: BossBackendApi,
    settings: BossBackendSettings,
    selectedConfigId: String,
    moduleType: String,
    lines: List<String>,
    busy: MutableState<Boolean>,
    localCache: FormalServerAudioCacheRepository,
    batchText: MutableState<String>,
    refreshToken: MutableIntState,
    message: MutableState<String>,
) {
    busy.value = true
    // One request carries every line, so a single result decides whether the batch input is
    // cleared.
    api.addFormalScriptItems(settings.baseUrl, settings.token, selectedConfigId, moduleType, lines)
        .onSuccess {
            localCache.remove(selectedConfigId)
            batchText.value = ""
            reload(refreshToken)
        }
        .onFailure { error -> message.value = error.message ?: "批量导入失败" }
    busy.value = false
}
