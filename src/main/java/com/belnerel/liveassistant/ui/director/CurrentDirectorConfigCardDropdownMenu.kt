/*
 * Supplies the copy and delete entries of the current config card's dropdown menu, laid out inside
 * the caller's column scope.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Menu items of the current config card; each action closes the menu before running.
@Composable
fun ColumnScope.CurrentDirectorConfigCardDropdownMenu(
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    showActions: MutableState<Boolean>,
) {
    // The caller owns showActions, so writing false here is what hides the menu; the items keep no
    // state of their own.
    DropdownMenuItem(
        text = { Text("复制") },
        onClick = {
            showActions.value = false
            onCopy()
        }
    )
    DropdownMenuItem(
        text = { Text("删除") },
        onClick = {
            showActions.value = false
            onDelete()
        }
    )
}
