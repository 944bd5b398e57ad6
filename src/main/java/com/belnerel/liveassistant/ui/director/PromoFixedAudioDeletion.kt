/*
 * Deletes the formal script audio of a promo item on the backend. The config snapshot is fetched,
 * and resolvePromoBackendItemId maps the local item to a backend id. Every outcome after settings
 * are present, success or failure, is written into promoItemFeedback under the item's id.
 * promoUploadBusy is set true only around the delete request, and it is reset in both result
 * branches.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun deletePromoFixedAudio(
    promoBackendSettings: BossBackendSettings?,
    promoConfigId: String,
    item: DirectorTtsModuleItem,
    items: List<DirectorTtsModuleItem>,
    promoItemFeedback: SnapshotStateMap<String, Pair<String, Boolean>>,
    promoUploadBusy: MutableState<Boolean>,
    onPromoBackendChanged: (() -> Unit)?
) {
    // Without backend settings the function returns at once, with no feedback written.
    val settings = promoBackendSettings ?: return
    val client = BossBackendClient()
    val snapshot = client.formalDirectorConfigSnapshot(settings.baseUrl, settings.token, promoConfigId).getOrNull()
    val backendItemId = resolvePromoBackendItemId(
        items,
        item,
        snapshot?.scriptItems.orEmpty()
    )

    // When no backend id matches, an error entry is recorded and the busy flag is never set.
    if (backendItemId == null) {
        promoItemFeedback[item.id] = "未找到对应后端话术" to true
        return
    }

    promoUploadBusy.value = true
    val result = BossBackendClient().deleteFormalScriptAudio(settings.baseUrl, settings.token, backendItemId)
    result.fold(
        onSuccess = {
            promoUploadBusy.value = false
            promoItemFeedback[item.id] = "已删除固定音频，话术文字保留" to false
            onPromoBackendChanged?.invoke()
        },
        onFailure = { error ->
            promoUploadBusy.value = false
            promoItemFeedback[item.id] = (error.message ?: "删除失败") to true
        }
    )
}
