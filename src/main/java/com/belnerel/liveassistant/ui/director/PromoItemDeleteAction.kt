/*
 * Deletes one promo script item. It first posts a non-sticky feedback entry under the item's id,
 * and without backend settings it just removes the item locally. Otherwise it fetches the config
 * snapshot and resolves the item's backend id. If none matches, it removes the item locally. If
 * one matches, it calls the backend delete and removes the item and notifies the change callback
 * only after that succeeds; a failed delete keeps the item and shows a sticky error message.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun deletePromoItem(
    item: DirectorTtsModuleItem,
    promoBackendSettings: BossBackendSettings?,
    promoConfigId: String,
    onDeleteItem: (DirectorTtsModuleItem) -> Unit,
    onPromoBackendChanged: (() -> Unit)?,
    promoItemFeedback: SnapshotStateMap<String, Pair<String, Boolean>>,
    items: List<DirectorTtsModuleItem>,
) {
    setPromoItemFeedback(promoItemFeedback, item.id, "正在删除…", sticky = false)
    val settings = promoBackendSettings
    if (settings == null) {
        onDeleteItem(item)
        return
    }
    val client = BossBackendClient()
    // getOrNull drops a failed snapshot fetch, so resolution then runs against an empty script
    // item list instead of stopping.
    val snapshot = client.formalDirectorConfigSnapshot(
        baseUrl = settings.baseUrl,
        token = settings.token,
        configId = promoConfigId,
    ).getOrNull()
    val backendId = resolvePromoBackendItemId(
        item = item,
        scriptItems = snapshot?.scriptItems.orEmpty(),
        localItems = items,
    )
    if (backendId == null) {
        // No matching backend item: remove it locally only.
        onDeleteItem(item)
        onPromoBackendChanged?.invoke()
    } else {
        client.deleteDirectorScriptItem(
            baseUrl = settings.baseUrl,
            token = settings.token,
            itemId = backendId,
        ).onSuccess {
            onDeleteItem(item)
            onPromoBackendChanged?.invoke()
            setPromoItemFeedback(promoItemFeedback, item.id, "已删除", sticky = false)
        }.onFailure { error ->
            setPromoItemFeedback(
                promoItemFeedback,
                item.id,
                mapPromoRegenerateError(error),
                sticky = true,
            )
        }
    }
}
