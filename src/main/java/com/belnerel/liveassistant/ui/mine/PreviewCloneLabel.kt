/*
 * Supplies the text of a cloned voice's preview button. It shows a busy label while
 * previewingCloneId holds this voice's id and the plain preview label otherwise.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ClonedVoice

internal class PreviewCloneLabel(val voice: ClonedVoice, val previewingCloneId: MutableState<String>) : @Composable
            (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // previewingCloneId holds one id at a time, so at most one clone row shows the busy label.
        // maxLines = 1 keeps the short label on a single line.
        Text(
            text = if (previewingCloneId.value == voice.voiceId) {
                "试听中"
            } else {
                "试听"
            },
            maxLines = 1,
        )
    }
}
