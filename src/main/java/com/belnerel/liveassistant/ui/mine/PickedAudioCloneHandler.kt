/*
 * Turns a picked audio Uri into a run of the clone flow by holding every dependency the upload
 * path needs and forwarding them, with the Uri, to handleUriPicked. Keeping the values as fields
 * lets the picker callback take a single argument. The MutableState fields stay the same instances
 * the screen holds, so any write made through them reaches that screen.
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
import kotlinx.coroutines.CoroutineScope

/**
 * basic is non-nullable here, unlike the nullable settings taken by CloneVoiceLabel and
 * SelectCloneVoice, so the caller must have loaded the director's settings before building this
 * handler.
 */
class PickedAudioCloneHandler(val scope: CoroutineScope, val context: Context, val cloneClient: PlatformVoiceCloneClient, val cloneStore: ClonedVoiceStore, val clonedVoices: MutableState<List<ClonedVoice>>, val cloneQuota: MutableState<CloneQuota>, val cloneFeedback: MutableState<String>, val cloneUploading: MutableState<Boolean>, val clonePreviewRequestId: MutableState<String>, val settings: BossBackendSettings, val previewStore: PreviewRequestIdStore, val ttsClient: PlatformTtsPreviewClient, val cloneStatus: MutableState<String>, val directorId: String, val clonePanelOpen: MutableState<Boolean>, val settingsStore: DirectorBasicSettingsStore, val basic: DirectorBasicSettings) : (Uri) -> Unit {
    /**
     * Arguments follow handleUriPicked's parameter order with the Uri last. Several arguments
     * share the MutableState<String> type, so swapping two of them would still compile but would
     * feed the wrong state.
     */
    override fun invoke(uri: Uri) = handleUriPicked(scope, context, cloneClient, cloneStore, clonedVoices, cloneQuota, cloneFeedback, cloneUploading, clonePreviewRequestId, settings, previewStore, ttsClient, cloneStatus, directorId, clonePanelOpen, settingsStore, basic, uri)
}
