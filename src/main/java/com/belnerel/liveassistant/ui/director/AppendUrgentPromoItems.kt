/*
 * Fetches the backend director config snapshot and passes the caller any URGENCY script items
 * whose text is not already among the local items. Nothing happens when settings are null or the
 * fetch fails.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun appendUrgentPromoItems(
    promoBackendSettings: BossBackendSettings?,
    promoConfigId: String?,
    items: List<DirectorTtsModuleItem>,
    onPromoAppended: ((List<BossFormalScriptItem>) -> Unit)?,
) {
    val settings = promoBackendSettings ?: return
    val client = BossBackendClient()
    val snapshot = client.formalDirectorConfigSnapshot(
        settings.baseUrl,
        settings.token,
        promoConfigId.orEmpty(),
    ).getOrNull()
    // A failed fetch gives a null snapshot, so this list is empty and the callback below is never
    // invoked.
    val urgentItems = snapshot?.scriptItems.orEmpty().filter { it.moduleType == "URGENCY" }
    // Texts are compared after trimming, so a local item " Buy now " excludes a backend item "Buy
    // now".
    val existing = items.map { it.text.trim() }.toSet()
    val appended = urgentItems.filter { item ->
        item.text.isNotBlank() && item.text.trim() !in existing
    }
    // The callback fires only when at least one new item survives the filter.
    if (appended.isNotEmpty()) {
        onPromoAppended?.invoke(appended)
    }
}
