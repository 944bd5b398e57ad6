/*
 * Shows the recording button text, reading the recording state through a lambda and keeping it to
 * one line.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 录音按钮文案标签：录音中显示"录音中…"，空闲显示"现场录音（≥10秒）"。 */
@Composable
internal fun RowScope.VoiceSettingsRecordingLabel(
    recording: () -> Boolean,
) {
    Text(if (recording()) "录音中…" else "现场录音（≥10秒）", maxLines = 1)
}
