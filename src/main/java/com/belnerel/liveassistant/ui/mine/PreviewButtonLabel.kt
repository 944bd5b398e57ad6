package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.domain.model.AlibabaVoice

/**
 * previewingVoiceId is read during composition, so the label updates when the state changes; only
 * the voice (or clone) with the matching id shows the in-progress text.
 */
internal class PreviewButtonLabel(
    private val voiceId: String,
    private val previewingVoiceId: MutableState<String>
) {
    constructor(voice: AlibabaVoice, previewingVoiceId: MutableState<String>) : this(voice.id, previewingVoiceId)

    constructor(clone: ClonedVoice, previewingCloneId: MutableState<String>) : this(clone.voiceId, previewingCloneId)

    @Composable
    fun RowScope.Content() {
        // Only the row whose id equals previewingVoiceId shows the playing label; every other row
        // stays idle.
        Text(if (previewingVoiceId.value == voiceId) "试听中" else "试听", maxLines = 1)
    }
}
