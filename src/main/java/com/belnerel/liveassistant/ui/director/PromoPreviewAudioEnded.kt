/*
 * Ends a promo item's preview by writing a finished or failed message to that item's row feedback,
 * marking it as an error only when ok is false, then clearing the previewing marker.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal fun promoPreviewAudioEnded(
    item: DirectorTtsModuleItem,
    ok: Boolean,
    promoItemFeedback: SnapshotStateMap<String, Pair<String, Boolean>>,
    promoPreviewingItemId: MutableState<String?>,
) {
    setPromoItemFeedback(
        promoItemFeedback,
        item.id,
        if (ok) "试听结束" else "试听失败",
        !ok,
    )
    promoPreviewingItemId.value = null
}
