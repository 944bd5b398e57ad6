/*
 * A completion handler for a voice preview that always clears the previewing id and, only on
 * failure, writes a failure message to feedback.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState

internal class LocalAlibabaVoicePickerPreviewCallback(
    private val previewing: MutableState<String>,
    private val feedback: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        previewing.value = ""
        if (!success) {
            feedback.value = "试听播放失败"
        }
    }
}
