/*
 * Click handler that starts a preview of one cloned voice by passing its stored context, backend
 * settings, scope, shared states, request-id store, TTS client and player to previewClone, with
 * the voice last to match that function's parameter order.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * previewingCloneId and cloneFeedback are shared state objects, so anything previewClone writes to
 * them shows up in PreviewCloneLabel and in every other reader of the same instances.
 */
internal class PreviewCloneVoice(val voice: ClonedVoice, val context: Context, val settings: BossBackendSettings, val scope: CoroutineScope, val previewingCloneId: MutableState<String>, val cloneFeedback: MutableState<String>, val previewStore: PreviewRequestIdStore, val ttsClient: PlatformTtsPreviewClient, val previewPlayer: TemporaryAudioPreviewPlayer) : () -> Unit {
    override fun invoke() = previewClone(context, settings, scope, previewingCloneId, cloneFeedback, previewStore, ttsClient, previewPlayer, voice)
}
