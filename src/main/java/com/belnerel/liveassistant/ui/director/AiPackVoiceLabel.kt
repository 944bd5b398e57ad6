/*
 * Renders a single-line button label that shows the chosen voice name with a dropdown marker, or a
 * prompt when none is chosen.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 音色按钮标签：显示已选音色名 ▾，未选择时显示「选择音色」。
 */
@Composable
internal fun RowScope.AiPackVoiceLabel(
    aiPackVoiceName: MutableState<String>,
) {
    // A whitespace-only name also counts as blank and shows the prompt.
    Text(
        text = if (aiPackVoiceName.value.isBlank()) "选择音色" else "${aiPackVoiceName.value} ▾",
        maxLines = 1,
    )
}
