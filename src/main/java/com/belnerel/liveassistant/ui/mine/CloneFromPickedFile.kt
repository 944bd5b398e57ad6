/*
 * Clones a voice from an audio file the user picked. It reads the file's MIME type and bytes
 * through the content resolver, then passes them to submitCloneAudio along with all of the
 * screen's state holders. Any failure other than cancellation is shown in cloneFeedback instead of
 * being thrown.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.data.remote.PlatformVoiceCloneClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cloneFromPickedFile(
    context: Context,
    uri: Uri,
    cloneClient: PlatformVoiceCloneClient,
    cloneStore: ClonedVoiceStore,
    cloneQuota: MutableState<CloneQuota>,
    cloneFeedback: MutableState<String>,
    cloneConsentChecked: MutableState<Boolean>,
    cloneBusy: MutableState<Boolean>,
    cloneName: MutableState<String>,
    previewRequestIdStore: PreviewRequestIdStore,
    backendSettings: State<BossBackendSettings>,
    clonePreviewClient: PlatformTtsPreviewClient,
    clonedVoices: MutableState<List<ClonedVoice>>,
    voiceId: MutableState<String>,
    voiceName: MutableState<String>,
    status: MutableState<String>,
) {
    // runCatching also catches coroutine cancellation, so the onFailure block below has to pass it
    // through again.
    runCatching {
        // A null or blank type from the resolver becomes "audio/mpeg". For example, a null result
        // is sent as audio/mpeg, while "audio/wav" is sent unchanged.
        val mimeType = context.contentResolver.getType(uri)?.takeIf { it.isNotBlank() } ?: "audio/mpeg"
        // The file is read fully on the IO dispatcher, and this call suspends until the bytes are
        // ready.
        val bytes = withContext(Dispatchers.IO) {
            readCloneAudioBytes(context, uri)
        }
        submitCloneAudio(
            cloneClient = cloneClient,
            cloneStore = cloneStore,
            cloneQuota = cloneQuota,
            cloneFeedback = cloneFeedback,
            cloneConsentChecked = cloneConsentChecked,
            cloneBusy = cloneBusy,
            cloneName = cloneName,
            previewRequestIdStore = previewRequestIdStore,
            backendSettings = backendSettings,
            clonePreviewClient = clonePreviewClient,
            context = context,
            clonedVoices = clonedVoices,
            voiceId = voiceId,
            voiceName = voiceName,
            status = status,
            audioBytes = bytes,
            audioMimeType = mimeType,
        )
    }.onFailure {
        // Rethrowing keeps cancellation moving up the coroutine instead of showing it as a clone
        // error.
        if (it is CancellationException) throw it
        // If the exception has no message, the fixed fallback text is shown instead.
        cloneFeedback.value = it.message ?: "声音克隆失败，请检查录音后重试。"
    }
}
