/*
 * A single-line label whose text depends on whether the recording flag is true, switching between
 * an in-progress text and a prompt to start recording.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label of the live-recording button. */
@Composable
internal fun RowScope.LocalAlibabaVoicePickerRecordingLabel(
    recording: MutableState<Boolean>,
) {
    Text(text = if (recording.value) "录音中…" else "现场录音（≥10秒）", maxLines = 1)
}
