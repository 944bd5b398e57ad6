/*
 * Button text shows a saving label while promoAddSaving is true, and otherwise a confirm label
 * with the line count, kept to one row.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PromoAddButtonLabel(
    lines: List<String>,
    promoAddSaving: MutableState<Boolean>,
) {
    Text(if (promoAddSaving.value) "正在保存…" else "确认添加${lines.size}条", maxLines = 1)
}
