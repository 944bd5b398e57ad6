/*
 * Packages everything needed to preview one cloned voice into an object that can be passed
 * wherever a no-argument callback is expected. Each call of invoke forwards the captured voice,
 * context, scope, shared Compose state, request-id store, TTS client and player to
 * previewCloneVoice, so the callback itself holds no logic.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and State fields are held by reference, so any write made through them reaches
 * the same state objects the caller reads.
 */
internal class PreviewCloneLambda(
    private val voice: ClonedVoice,
    private val context: Context,
    private val scope: CoroutineScope,
    private val previewingCloneId: MutableState<String>,
    private val backendSettings: State<BossBackendSettings>,
    private val status: MutableState<String>,
    private val requestIdStore: PreviewRequestIdStore,
    private val ttsClient: PlatformTtsPreviewClient,
    private val player: TemporaryAudioPreviewPlayer
) : () -> Unit {
    override fun invoke() {
        // status is passed on under the name clonePreviewStatus, and because every argument is
        // named, their order here does not matter.
        previewCloneVoice(
            voice = voice,
            context = context,
            scope = scope,
            previewingCloneId = previewingCloneId,
            backendSettings = backendSettings,
            clonePreviewStatus = status,
            previewRequestIdStore = requestIdStore,
            clonePreviewClient = ttsClient,
            localPreviewPlayer = player
        )
    }
}
