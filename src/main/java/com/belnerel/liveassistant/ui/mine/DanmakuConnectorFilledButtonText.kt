/*
 * Captures a connect mode and, when invoked with a button's RowScope, draws that mode's text as a
 * single Text label.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belnerel.liveassistant.domain.live.LiveCommentConnectMode

class DanmakuConnectorFilledButtonText(
    private val mode: LiveCommentConnectMode,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(mode.text)
    }
}
