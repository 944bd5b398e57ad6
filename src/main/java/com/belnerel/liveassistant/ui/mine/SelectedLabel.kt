/*
 * Supplies a row's label content, showing "当前选择" when selected and "选择" otherwise.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SelectedLabel(
    private val selected: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // maxLines = 1 keeps the label on a single line.
        Text(if (selected) "当前选择" else "选择", maxLines = 1)
    }
}
