/*
 * Asks the backend to keep using the existing fixed recording for the backend script item that
 * matches a local promo item. It first resolves the backend id from a fresh config snapshot, then
 * sets uploadBusy during the rebind call and reports the outcome through itemFeedback, calling
 * onPromoBackendChanged on success so the caller can refresh.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun customerFullScriptPromoRebindAudio(
    settings: BossBackendSettings?,
    promoConfigId: String?,
    item: DirectorTtsModuleItem,
    items: List<DirectorTtsModuleItem>,
    itemFeedback: SnapshotStateMap<String, Pair<String, Boolean>>,
    uploadBusy: MutableState<Boolean>,
    onPromoBackendChanged: (() -> Unit)?
) {
    // Without settings it returns silently, leaving feedback and uploadBusy untouched.
    if (settings == null) return
    val client = BossBackendClient()
    val snapshot = client.formalDirectorConfigSnapshot(settings.baseUrl, settings.token, promoConfigId.orEmpty()).getOrNull()
    // A failed snapshot fetch yields an empty script list, so resolution fails and the error is
    // shown before uploadBusy is ever set.
    val backendItemId = resolvePromoBackendItemId(items, item, snapshot?.scriptItems.orEmpty()) ?: run {
        setPromoItemFeedback(itemFeedback, item.id, "未找到对应后端话术", true)
        return
    }
    uploadBusy.value = true
    setPromoItemFeedback(itemFeedback, item.id, "正在确认录音…", false)
    // Both outcomes clear uploadBusy; a failure shows the exception message, or a generic text
    // when it has none.
    BossBackendClient().rebindFixedAudio(settings.baseUrl, settings.token, backendItemId)
        .onSuccess {
            uploadBusy.value = false
            setPromoItemFeedback(itemFeedback, item.id, "已确认继续使用该录音", false)
            onPromoBackendChanged?.invoke()
        }
        .onFailure {
            uploadBusy.value = false
            setPromoItemFeedback(itemFeedback, item.id, it.message ?: "确认失败", true)
        }
}
