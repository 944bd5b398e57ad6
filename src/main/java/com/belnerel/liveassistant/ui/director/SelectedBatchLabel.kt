/*
 * Labels an item's batch-selection toggle from a shared set of selected item ids.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

@Composable
internal fun RowScope.SelectedBatchLabel(
    item: DirectorTtsModuleItem,
    selectedBatch: MutableState<Set<String>>,
) {
    // Membership of item.id in the set shows "selected"; adding or removing the id elsewhere flips
    // the text.
    Text(if (selectedBatch.value.contains(item.id)) "已选" else "选择", maxLines = 1)
}
