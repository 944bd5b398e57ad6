/*
 * Labels a card's expand toggle as 收起 while showMore is true and 更多 otherwise; reading
 * showMore.value recomposes the label when it changes.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.CatalogConfigCardMoreText(
    showMore: MutableState<Boolean>,
) {
    Text(text = if (showMore.value) "收起" else "更多")
}
