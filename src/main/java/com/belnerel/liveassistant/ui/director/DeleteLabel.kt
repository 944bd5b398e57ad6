/*
 * Shows the delete button label, worded as permanent deletion when the item is already recycled.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.DeleteLabel(isRecycled: Boolean) {
    Text(if (isRecycled) "永久删除" else "删除")
}
