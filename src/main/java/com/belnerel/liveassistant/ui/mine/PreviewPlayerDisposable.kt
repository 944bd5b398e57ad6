/*
 * Wraps a preview player as a Compose disposable effect result, so that disposing the effect
 * releases the player.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.DisposableEffectResult
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer

class PreviewPlayerDisposable(
    private val previewPlayer: TemporaryAudioPreviewPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        previewPlayer.release()
    }
}
