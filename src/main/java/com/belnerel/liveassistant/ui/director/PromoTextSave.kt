/*
 * Saves an edited promo text to the backend. It loads the config snapshot, maps the local item to
 * a backend script item id and then updates that item with the trimmed edit text. A missing
 * backend or an unresolved id sets a message and returns early. After a successful update it
 * reports the saved text, signals a backend change and clears the editing item. Each of these
 * paths ends by clearing promoEditSaving.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

suspend fun savePromoText(
    promoBackendSettings: BossBackendSettings?,
    promoConfigId: String,
    item: DirectorTtsModuleItem,
    items: List<DirectorTtsModuleItem>,
    promoEditMessage: MutableState<String>,
    editText: MutableState<String>,
    onPromoTextSaved: ((DirectorTtsModuleItem, String) -> Unit)?,
    onPromoBackendChanged: (() -> Unit)?,
    editingItem: MutableState<DirectorTtsModuleItem?>,
    promoEditSaving: MutableState<Boolean>,
) {
    // The local copy lets the null check smart-cast it for the calls below.
    val backend = promoBackendSettings
    if (backend == null) {
        promoEditMessage.value = "保存失败：后端未连接。"
        promoEditSaving.value = false
        return
    }
    val client = BossBackendClient()
    // A failed snapshot fetch becomes null, so the resolver gets an empty list and the save ends
    // with the not-found message.
    val snapshot =
        client.formalDirectorConfigSnapshot(
            baseUrl = backend.baseUrl,
            token = backend.token,
            configId = promoConfigId,
        ).getOrNull()
    // Map the local item to its backend script item id using the current snapshot.
    val promoId =
        resolvePromoBackendItemId(
            items,
            item,
            snapshot?.scriptItems.orEmpty(),
        )
    if (promoId == null) {
        promoEditMessage.value = "保存失败：未找到对应后端话术。"
        promoEditSaving.value = false
        return
    }
    client.updateDirectorScriptItem(
        baseUrl = backend.baseUrl,
        token = backend.token,
        itemId = promoId,
        text = editText.value.trim(),
    ).onSuccess {
        onPromoTextSaved?.invoke(item, editText.value.trim())
        onPromoBackendChanged?.invoke()
        // The editing item is cleared only on success, so on failure it stays set next to the
        // error message.
        editingItem.value = null
    }.onFailure { error ->
        promoEditMessage.value = error.message ?: "保存失败，请稍后再试。"
    }
    promoEditSaving.value = false
}
