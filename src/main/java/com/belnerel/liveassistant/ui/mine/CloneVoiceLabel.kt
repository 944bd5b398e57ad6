/*
 * Supplies the text of one cloned-voice entry and marks it as already selected when the director's
 * basic settings point at this voice's id.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings

internal class CloneVoiceLabel(val basic: DirectorBasicSettings?, val voice: ClonedVoice) : @Composable
            (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Both branches end with the clone suffix, and the selected branch only adds a prefix. Two
        // lines with an ellipsis stop a long display name from growing the row without limit.
        Text(
            text = if (basic?.voiceId == voice.voiceId) {
                "已选 · ${voice.displayName} · 克隆"
            } else {
                "${voice.displayName} · 克隆"
            },
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
