/*
 * Shows a single-line delete-button label that switches text while promoBatchDeleting is true.
 * Reading the state's value here makes Compose recompose the label when the flag changes.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PromoBatchDeleteLabel(promoBatchDeleting: MutableState<Boolean>) {
    Text(if (promoBatchDeleting.value) "正在删除…" else "删除所选", softWrap = false, maxLines = 1)
}
