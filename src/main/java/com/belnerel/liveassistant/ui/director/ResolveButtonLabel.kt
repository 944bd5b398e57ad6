/*
 * Shows the live-room resolve button's caption, which reads as in progress while the resolving
 * flag is true and as the resolve action otherwise.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ResolveButtonLabel(isResolving: MutableState<Boolean>) {
    Text(if (isResolving.value) "识别中…" else "识别直播间")
}
