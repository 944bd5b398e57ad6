package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.model.AlibabaVoice

private class PreviewButtonLabel(
    private val voice: AlibabaVoice,
    private val previewingVoiceId: MutableState<String>
) {
    @Composable
    fun RowScope.Content() {
        // Only the row whose id equals previewingVoiceId shows the playing label; every other row
        // stays idle.
        Text(
            if (previewingVoiceId.value == voice.id) {
                "试听中"
            } else {
                "试听"
            }
        )
    }
}
