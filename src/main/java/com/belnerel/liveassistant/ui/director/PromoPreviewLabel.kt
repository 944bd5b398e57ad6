/*
 * Labels an item's preview button, comparing its id with the shared state that holds the currently
 * previewing item's id.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

@Composable
internal fun RowScope.PromoPreviewLabel(
    item: DirectorTtsModuleItem,
    promoPreviewingItemId: MutableState<String>,
) {
    Text(
        text = if (promoPreviewingItemId.value == item.id) "试听中…" else "▶试听",
        maxLines = 1,
    )
}
