/*
 * A Compose disposal result that, when the effect leaves composition, releases the preview player
 * first and then cancels the voice clone recorder.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.DisposableEffectResult
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer

private class AiAndVoiceSetupStepDisposer(
    private val previewPlayer: TemporaryAudioPreviewPlayer,
    private val recorder: VoiceCloneRecorder
) : DisposableEffectResult {
    override fun dispose() {
        previewPlayer.release()
        recorder.cancel()
    }
}
