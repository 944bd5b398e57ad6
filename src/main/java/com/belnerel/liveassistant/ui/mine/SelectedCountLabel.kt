/*
 * Row label showing how many items are currently selected for generation; it recomposes whenever
 * the selected set changes.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SelectedCountLabel(selectedForGeneration: MutableState<Set<String>>) {
    Text("生成已选(${selectedForGeneration.value.size})")
}
