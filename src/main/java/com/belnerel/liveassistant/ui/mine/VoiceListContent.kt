/*
 * Builds the voice list in a LazyListScope by holding the screen's stores, clients, player,
 * launchers, recorder and shared MutableState values and handing them, with the scope, to
 * buildVoiceList. Kotlin treats (LazyListScope) -> Unit and LazyListScope.() -> Unit as
 * interchangeable, so an instance can stand in for a lazy-list content lambda. The shared states
 * are the same instances the label and click-handler classes in this package take, so a change
 * made through one shows up wherever the others read it.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.data.remote.PlatformVoiceCloneClient
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Two groups of state sit side by side: feedback and previewRequestId next to voices, and the
 * clone-prefixed states next to clonedVoices. active is non-null here. permissionLauncher takes a
 * String and yields a Boolean, while audioPickerLauncher takes a String and yields a nullable Uri,
 * so code using its result must handle null.
 */
class VoiceListContent(val voices: List<AssistantVoice>, val feedback: MutableState<String>, val directorId: String, val scope: CoroutineScope, val settingsStore: DirectorBasicSettingsStore, val active: DirectorBasicSettings, val previewRequestId: MutableState<String>, val context: Context, val settings: BossBackendSettings, val previewStore: PreviewRequestIdStore, val ttsClient: PlatformTtsPreviewClient, val previewPlayer: TemporaryAudioPreviewPlayer, val clonedVoices: MutableState<List<ClonedVoice>>, val defaultPlaying: MutableState<Boolean>, val defaultPreviewing: MutableState<Boolean>, val defaultPreviewInput: MutableState<String>, val clonePreviewRequestId: MutableState<String>, val previewingCloneId: MutableState<String>, val cloneQuota: MutableState<CloneQuota>, val cloneFeedback: MutableState<String>, val cloneUploading: MutableState<Boolean>, val cloneConfirmDelete: MutableState<ClonedVoice?>, val renameTarget: MutableState<ClonedVoice?>, val renameInput: MutableState<String>, val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>, val cloneRecorder: VoiceCloneRecorder, val cloneClient: PlatformVoiceCloneClient, val cloneStore: ClonedVoiceStore, val audioPickerLauncher: ManagedActivityResultLauncher<String, Uri?>, val clonePanelOpen: MutableState<Boolean>) : (LazyListScope) -> Unit {
    /**
     * Every constructor value is forwarded in declaration order with listScope last. Many
     * arguments share the MutableState<String> or MutableState<Boolean> type, so reordering them
     * would still compile and silently wire the wrong state.
     */
    override fun invoke(listScope: LazyListScope) = buildVoiceList(voices, feedback, directorId, scope, settingsStore, active, previewRequestId, context, settings, previewStore, ttsClient, previewPlayer, clonedVoices, defaultPlaying, defaultPreviewing, defaultPreviewInput, clonePreviewRequestId, previewingCloneId, cloneQuota, cloneFeedback, cloneUploading, cloneConfirmDelete, renameTarget, renameInput, permissionLauncher, cloneRecorder, cloneClient, cloneStore, audioPickerLauncher, clonePanelOpen, listScope)
}
