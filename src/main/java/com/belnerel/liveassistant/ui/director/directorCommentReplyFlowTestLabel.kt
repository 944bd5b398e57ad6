/*
 * Renders the poll button label, showing the in-progress text while isConnectorFetching is true
 * and the single-poll text otherwise.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.directorCommentReplyFlowTestLabel(
    isConnectorFetching: MutableState<Boolean>
) {
    Text(text = if (isConnectorFetching.value) "拉取中" else "轮询一次")
}
