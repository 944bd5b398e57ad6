/*
 * Takes one picked audio Uri through the clone flow. It reads the MIME type and the file bytes,
 * then hands them with the shared UI state to submitCloneAudio. Any failure in these steps, except
 * coroutine cancellation, is caught and written to cloneFeedback. This means run() returns
 * normally instead of throwing for those errors.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.data.remote.PlatformVoiceCloneClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ClonePicker(
    private val context: Context,
    private val uri: Uri,
    private val cloneClient: PlatformVoiceCloneClient,
    private val cloneStore: ClonedVoiceStore,
    private val cloneQuota: MutableState<CloneQuota>,
    private val cloneFeedback: MutableState<String>,
    private val cloneBusy: MutableState<Boolean>,
    private val cloneName: MutableState<String>,
    private val onVoiceSelected: (String, String) -> Unit,
    private val clonePreviewClient: PlatformTtsPreviewClient,
    private val clonedVoices: MutableState<List<ClonedVoice>>
) {
    suspend fun run() {
        runCatching {
            // A null or blank type from the content resolver falls back to audio/mpeg, so the
            // upload always carries a MIME type.
            val mimeType = context.contentResolver.getType(uri)
                ?.takeIf { it.isNotBlank() } ?: "audio/mpeg"
            // The bytes are read on the IO dispatcher, off the caller's dispatcher.
            val bytes = withContext(Dispatchers.IO) {
                CloneAudioBytesLoader(context, uri).load()
            }
            submitCloneAudio(
                cloneClient = cloneClient,
                cloneStore = cloneStore,
                cloneQuota = cloneQuota,
                cloneFeedback = cloneFeedback,
                cloneBusy = cloneBusy,
                cloneName = cloneName,
                onVoiceSelected = onVoiceSelected,
                clonePreviewClient = clonePreviewClient,
                context = context,
                clonedVoices = clonedVoices,
                audioBytes = bytes,
                mimeType = mimeType
            )
        }.onFailure {
            // runCatching also catches CancellationException. Rethrowing it keeps cancellation of
            // the calling coroutine working instead of reporting it as a clone failure.
            if (it is CancellationException) throw it
            cloneFeedback.value = it.message ?: "声音克隆失败，请检查录音后重试。"
        }
    }
}
