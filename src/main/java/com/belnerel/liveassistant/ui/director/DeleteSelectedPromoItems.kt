/*
 * Deletes the selected promo items, through the backend when settings exist and only locally
 * otherwise, then updates the shared selection, batch-mode and feedback states. With a backend,
 * each selected item is matched to a backend id using a freshly fetched snapshot. Matched items
 * are deleted one request at a time, and only items whose request returned true count as deleted.
 * The caller passes the deleting flag, and this function clears it on every path that returns
 * normally.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun deleteSelectedPromoItems(
    promoBackendSettings: BossBackendSettings?,
    promoConfigId: String?,
    selectedItems: List<DirectorTtsModuleItem>,
    items: List<DirectorTtsModuleItem>,
    onBatchDelete: ((List<DirectorTtsModuleItem>) -> Unit)?,
    onPromoBackendChanged: (() -> Unit)?,
    selectedBatch: MutableState<Set<String>>,
    batchMode: MutableState<Boolean>,
    promoFeedback: MutableState<String>,
    promoFeedbackError: MutableState<Boolean>,
    promoBatchDeleting: MutableState<Boolean>,
) {
    val settings = promoBackendSettings
    val deleted = mutableListOf<DirectorTtsModuleItem>()
    // Without backend settings no request is sent, and every selected item counts as deleted.
    if (settings == null) {
        deleted += selectedItems
    } else {
        val client = BossBackendClient()
        val snapshot = client.formalDirectorConfigSnapshot(
            settings.baseUrl,
            settings.token,
            promoConfigId.orEmpty(),
        ).getOrNull()
        selectedItems.forEach { item ->
            val backendItemId = resolvePromoBackendItemId(items, item, snapshot?.scriptItems.orEmpty())
            // Items without a backend id only exist locally and count as deleted.
            val deleteOk = if (backendItemId == null) {
                true
            } else {
                // A failed request (null from getOrNull) and a false result both keep the item out
                // of deleted.
                client.deleteDirectorScriptItem(
                    settings.baseUrl,
                    settings.token,
                    backendItemId,
                ).getOrNull() == true
            }
            if (deleteOk) deleted += item
        }
        // Invoked once after the loop, even when no delete succeeded.
        onPromoBackendChanged?.invoke()
    }
    // Partial success still clears the selection and leaves batch mode. For example, 5 selected
    // and 3 deleted gives a message reporting 3 deleted and 2 failed, with the error flag set.
    if (deleted.isNotEmpty()) {
        onBatchDelete?.invoke(deleted)
        selectedBatch.value = emptySet()
        batchMode.value = false
        promoFeedback.value =
            if (deleted.size == selectedItems.size) {
                "已删除 ${deleted.size} 条话术"
            } else {
                "已删除 ${deleted.size} 条，${selectedItems.size - deleted.size} 条删除失败"
            }
        promoFeedbackError.value = deleted.size != selectedItems.size
    } else {
        // An empty selection also lands here, and the selection and batch mode are left unchanged.
        promoFeedback.value = "删除失败，请稍后再试。"
        promoFeedbackError.value = true
    }
    promoBatchDeleting.value = false
}
