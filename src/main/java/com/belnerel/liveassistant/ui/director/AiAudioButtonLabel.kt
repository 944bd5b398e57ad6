/*
 * Shows the label inside a button: while audio generation runs, it shows the progress over the
 * preview item count; otherwise it asks the user to confirm and generate the audio pack.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AiAudioButtonLabel(
    private val aiAudioGenerating: MutableState<Boolean>,
    private val aiAudioProgress: MutableState<Int>,
    private val aiPreviewItems: MutableState<List<AiPreviewTextItem>>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // For example, a progress value of 3 with ten preview items renders as 3/10.
        Text(if (aiAudioGenerating.value) "正在生成固定音频 ${aiAudioProgress.value}/${aiPreviewItems.value.size}…" else "确认，生成音频包")
    }
}
