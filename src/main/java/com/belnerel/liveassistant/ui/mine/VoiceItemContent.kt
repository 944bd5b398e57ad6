/*
 * Draws one entry of a lazy list of cloned voices, found by index in the items list passed to the
 * constructor. Each button's click handler is a separate callable object built from the voice and
 * the shared states, stores and clients, so this class keeps no state of its own. It only passes
 * those objects on to the handlers. Because all rows share previewingState, a non-empty value
 * disables the preview button on every row at once.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer
import kotlinx.coroutines.CoroutineScope

/** Item content for one cloned voice: a select button followed by preview, rename and delete buttons. */
internal class VoiceItemContent(
    private val items: List<ClonedVoice>,
    private val directorId: String,
    private val coroutineScope: CoroutineScope,
    private val settingsStore: DirectorBasicSettingsStore,
    private val basic: DirectorBasicSettings,
    private val feedbackState: MutableState<String>,
    private val context: Context,
    private val backendSettings: BossBackendSettings,
    private val previewRequestIdStore: PreviewRequestIdStore,
    private val clonePreviewClient: PlatformTtsPreviewClient,
    private val previewPlayer: TemporaryAudioPreviewPlayer,
    private val previewingState: MutableState<String>,
    private val renameTargetState: MutableState<ClonedVoice?>,
    private val renameInputState: MutableState<String>,
    private val cloneConfirmDeleteState: MutableState<ClonedVoice?>,
) {
    /**
     * Called once per list position; index must lie within items, or items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The voice is read from the list again on every recomposition, so a changed list shows at
        // the same index without rebuilding this object.
        val voice = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A full-width select button sits above the action row; its label is drawn by calling
            // the label object with this button's RowScope as receiver.
            OutlinedButton(
                onClick = SelectCloneVoice(voice, directorId, coroutineScope, feedbackState, settingsStore, basic),
                modifier = Modifier.fillMaxWidth(),
                content = { CloneVoiceLabel(basic, voice)(this) },
            )
            // The three action buttons each use weight(1f), so they split the row width equally,
            // with 6.dp gaps between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reading previewingState.value here subscribes this composable to the state. Any
                // change to it recomposes the row and re-evaluates enabled, so the buttons unlock
                // once the value is empty again.
                OutlinedButton(
                    onClick = PreviewCloneVoice(
                        voice,
                        context,
                        backendSettings,
                        coroutineScope,
                        previewingState,
                        feedbackState,
                        previewRequestIdStore,
                        clonePreviewClient,
                        previewPlayer,
                    ),
                    modifier = Modifier.weight(1f),
                    enabled = previewingState.value.isEmpty(),
                    content = { PreviewCloneLabel(voice, previewingState)(this) },
                )
                // The rename and delete buttons only record the voice in their target states;
                // whatever acts on those states is elsewhere.
                OutlinedButton(
                    onClick = StartRenameVoice(voice, renameTargetState, renameInputState),
                    modifier = Modifier.weight(1f),
                    content = renameButtonLabel(),
                )
                OutlinedButton(
                    onClick = ConfirmDeleteVoice(voice, cloneConfirmDeleteState),
                    modifier = Modifier.weight(1f),
                    content = cloneDeleteButtonLabel(),
                )
            }
        }
    }
}
