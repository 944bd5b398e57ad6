/*
 * Lets a DisposableEffect release a temporary preview player when the effect is disposed.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.DisposableEffectResult
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer

private class PreviewPlayerDisposer(
    private val localPreviewPlayer: TemporaryAudioPreviewPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        localPreviewPlayer.release()
    }
}
