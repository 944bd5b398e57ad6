package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossBackendHttpException
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun saveScriptItemEdit(
    dynamicBackendSettings: BossBackendSettings,
    dynamicConfigId: String,
    dynamicBackendModuleType: String,
    item: DirectorTtsModuleItem,
    onEditItem: (DirectorTtsModuleItem, String) -> Unit,
    items: List<DirectorTtsModuleItem>,
    editText: MutableState<String>,
    editingItem: MutableState<DirectorTtsModuleItem?>,
    onDynamicBackendChanged: (() -> Unit)?,
    promoEditMessage: MutableState<String>,
    promoEditSaving: MutableState<Boolean>,
) {
    // A failed snapshot fetch of a config the backend holds shows the error message and keeps the
    // editor open.
    val settings = dynamicBackendSettings
    val client = BossBackendClient()
    val snapshot = client.formalDirectorConfigSnapshot(
        baseUrl = settings.baseUrl,
        token = settings.token,
        configId = dynamicConfigId,
    ).getOrElse { error ->
        // Without a backend session, or for a config the backend does not hold, the edit is local.
        if (settings.token.isNotBlank() && !(error is BossBackendHttpException && error.statusCode == 404)) {
            promoEditMessage.value = error.message ?: "保存失败，请稍后再试。"
            promoEditSaving.value = false
            return
        }
        null
    }
    val backendItem = resolveBackendItem(
        moduleType = dynamicBackendModuleType,
        item = item,
        scriptItems = snapshot?.scriptItems.orEmpty(),
        localItems = items,
    )
    val backendId = backendItem?.scriptItemId
    if (backendId == null) {
        // No matching backend item: apply the edit locally only.
        onEditItem(item, editText.value.trim())
        editingItem.value = null
    } else {
        // The edit is applied locally and the editor closed only after the backend accepts it. On
        // failure the editor stays open and shows the error message.
        client.updateDirectorScriptItem(
            baseUrl = settings.baseUrl,
            token = settings.token,
            itemId = backendId,
            text = editText.value.trim(),
        ).onSuccess {
            onEditItem(item, editText.value.trim())
            onDynamicBackendChanged?.invoke()
            editingItem.value = null
        }.onFailure { error ->
            promoEditMessage.value = error.message ?: "保存失败，请稍后再试。"
        }
    }
    // This runs on every path after the snapshot fetch, so the saving flag clears after success,
    // failure or a local-only edit.
    promoEditSaving.value = false
}
