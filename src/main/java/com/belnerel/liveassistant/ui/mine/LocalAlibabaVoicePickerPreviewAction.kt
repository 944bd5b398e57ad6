/*
 * A callable that previews one voice by marking its id as previewing, then playing its bundled
 * sample.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.model.AlibabaVoice
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer

internal class LocalAlibabaVoicePickerPreviewAction(
    private val voice: AlibabaVoice,
    private val previewPlayer: TemporaryAudioPreviewPlayer,
    private val previewing: MutableState<String>,
    private val feedback: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // This is set before playback starts, and the callback clears it when playback ends.
        previewing.value = voice.id
        previewPlayer.playBundledVoicePreview(
            voice.id,
            LocalAlibabaVoicePickerPreviewCallback(previewing, feedback),
        )
    }
}
