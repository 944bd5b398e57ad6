/*
 * Fetches the formal director config snapshot for one config from the backend and publishes its
 * script items into caller-owned Compose state.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem
import com.belnerel.liveassistant.domain.model.DirectorConfig

private suspend fun refreshDynamicBackendItems(
    backendSettings: BossBackendSettings,
    config: DirectorConfig,
    dynamicBackendItems: MutableState<List<BossFormalScriptItem>>
) {
    val client = BossBackendClient()
    val result = client.formalDirectorConfigSnapshot(backendSettings.baseUrl, backendSettings.token, config.id)
    // On a failed result nothing is written, so the state keeps its previous items instead of
    // becoming empty.
    result.getOrNull()?.let {
        dynamicBackendItems.value = it.scriptItems
    }
}
