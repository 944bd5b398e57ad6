package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.ClonedVoice

/**
 * previewingCloneId is read during composition, so the label updates when the state changes; only
 * the clone with the matching voiceId shows the in-progress text.
 */
internal class PreviewButtonLabel(
    private val clone: ClonedVoice,
    private val previewingCloneId: MutableState<String>
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (previewingCloneId.value == clone.voiceId) "试听中" else "试听", maxLines = 1)
    }
}
