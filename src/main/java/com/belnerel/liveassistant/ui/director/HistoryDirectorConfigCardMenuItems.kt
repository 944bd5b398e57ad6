/*
 * Adds two dropdown entries, copy and delete, to a column menu.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.HistoryDirectorConfigCardMenuItems(
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    showActions: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("复制为新配置") },
        onClick = {
            showActions.value = false
            onCopy()
        }
    )
    DropdownMenuItem(
        text = { Text("删除配置") },
        onClick = {
            showActions.value = false
            onDelete()
        }
    )
}
