/*
 * Returned from a Compose DisposableEffect so the temporary voice preview player is released when
 * the effect ends.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.DisposableEffectResult

import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer

class VoicePreviewDisposer(
    private val voicePreviewPlayer: TemporaryAudioPreviewPlayer
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        voicePreviewPlayer.release()
    }
}
