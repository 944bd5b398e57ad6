/*
 * Composable row label for a filled button that shows the display text of the given live comment
 * connect mode.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belnerel.liveassistant.domain.live.LiveCommentConnectMode

@Composable
internal fun RowScope.FilledButtonLabel(mode: LiveCommentConnectMode) {
    Text(mode.text)
}
