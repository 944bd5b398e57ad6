/*
 * Composable row label for an outlined button, showing the given connect mode's text the same way
 * the filled label does.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belnerel.liveassistant.domain.live.LiveCommentConnectMode

@Composable
internal fun RowScope.OutlinedButtonLabel(mode: LiveCommentConnectMode) {
    Text(mode.text)
}
