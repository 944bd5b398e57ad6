/*
 * Deletes a director TTS module item, first removing its backend script item when one can be
 * matched. The config snapshot is fetched, and resolveBackendItem maps the local item onto the
 * snapshot's script items. The local removal and the change callback run only after the backend
 * delete succeeds or is skipped. A failed delete leaves the list as it is and reports through the
 * two feedback states.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun deleteDynamicBackendItem(
    dynamicBackendSettings: BossBackendSettings,
    dynamicConfigId: String,
    dynamicBackendModuleType: String,
    item: DirectorTtsModuleItem,
    onDeleteItem: (DirectorTtsModuleItem) -> Unit,
    onDynamicBackendChanged: (() -> Unit)?,
    items: List<DirectorTtsModuleItem>,
    dynamicFeedback: MutableState<String>,
    dynamicFeedbackError: MutableState<Boolean>
) {
    val client = BossBackendClient()
    // A failed snapshot fetch becomes null here, so matching runs against an empty script item
    // list instead of stopping.
    val snapshot = client.formalDirectorConfigSnapshot(dynamicBackendSettings.baseUrl, dynamicBackendSettings.token, dynamicConfigId).getOrNull()
    val backendItem = resolveBackendItem(
        items,
        dynamicBackendModuleType,
        item,
        snapshot?.scriptItems.orEmpty()
    )
    val scriptItemId = backendItem?.scriptItemId
    // With no matched script item id there is nothing to delete remotely, so the item is removed
    // locally only.
    if (scriptItemId == null) {
        onDeleteItem(item)
        onDynamicBackendChanged?.invoke()
        return
    }
    client.deleteDirectorScriptItem(
        dynamicBackendSettings.baseUrl,
        dynamicBackendSettings.token,
        scriptItemId
    ).fold(
        onSuccess = {
            onDeleteItem(item)
            onDynamicBackendChanged?.invoke()
        },
        onFailure = { error ->
            dynamicFeedback.value = error.message ?: "删除失败，请稍后再试。"
            dynamicFeedbackError.value = true
        }
    )
}
