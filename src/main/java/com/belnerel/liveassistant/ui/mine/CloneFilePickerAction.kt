/*
 * Reads an audio file the user picked by content Uri and hands its bytes and MIME type to
 * submitCloneAudio, together with the clone-related UI state, clients and stores the action holds.
 * The caller builds the action with everything it needs and then runs it once as a suspend call.
 * Reading happens on the IO dispatcher, and errors end up in cloneFeedback.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.data.remote.PlatformVoiceCloneClient
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bundles the picked Uri with the state and services that submitCloneAudio needs, so the call site
 * only has to construct the action and invoke it.
 */
internal class CloneFilePickerAction(
    private val context: Context,
    private val uri: Uri,
    private val cloneClient: PlatformVoiceCloneClient,
    private val cloneStore: ClonedVoiceStore,
    private val cloneQuota: MutableState<CloneQuota?>,
    private val cloneFeedback: MutableState<String>,
    private val cloneConsentChecked: MutableState<Boolean>,
    private val cloneBusy: MutableState<Boolean>,
    private val cloneName: MutableState<String>,
    private val settings: BossBackendSettings,
    private val previewRequestIdStore: PreviewRequestIdStore,
    private val clonePreviewClient: PlatformTtsPreviewClient,
    private val clones: MutableState<List<ClonedVoice>>,
    private val directorId: String,
    private val scope: CoroutineScope,
    private val feedback: MutableState<String>,
    private val settingsStore: DirectorBasicSettingsStore,
    private val basic: DirectorBasicSettings,
) {
    suspend operator fun invoke() {
        // Any failure other than cancellation, including an unreadable file or a failed submission, is caught here and
        // shown in cloneFeedback, using the exception message or a fixed fallback text.
        runCatching {
            // A missing or blank MIME type falls back to MP3.
            val mime = context.contentResolver.getType(uri).orEmpty().ifBlank { "audio/mpeg" }
            // The whole file is loaded into memory on the IO dispatcher, off the caller's thread.
            val bytes = withContext(Dispatchers.IO) {
                // If the resolver returns a null stream, this throws an IllegalArgumentException,
                // which the surrounding runCatching turns into feedback.
                requireNotNull(context.contentResolver.openInputStream(uri)).use { it.readBytes() }
            }
            submitCloneAudio(cloneClient, cloneStore, cloneQuota, cloneFeedback, cloneConsentChecked, cloneBusy, cloneName, settings, previewRequestIdStore, clonePreviewClient, context, clones, directorId, scope, feedback, settingsStore, basic, bytes, mime)
        }.onFailure {
            // runCatching also catches CancellationException, so it is rethrown here. This lets
            // cancelling the scope stop the work instead of reporting it as a clone failure.
            if (it is CancellationException) throw it
            cloneFeedback.value = it.message ?: "声音克隆失败，请检查录音后重试。"
        }
    }
}
