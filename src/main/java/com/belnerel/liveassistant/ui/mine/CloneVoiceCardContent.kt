/*
 * Renders one cloned-voice card inside a column: a bold title, a subtitle built from the voice's
 * flags and creation time, and a row of four action buttons. The card keeps no state of its own.
 * Every action writes into MutableState holders supplied by the caller, so the surrounding screen
 * reacts to selection, preview, rename and delete requests. Selection and preview are handed to
 * selectCloneVoice and previewCloneVoice, while rename and delete only record the target voice for
 * later handling.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * previewingCloneId both gates the preview button and marks which card is playing, so the same
 * holder must reach every card for the gating to span the whole list.
 */
@Composable
internal fun ColumnScope.CloneVoiceCardContent(
    voice: ClonedVoice,
    selected: Boolean,
    voiceId: MutableState<String>,
    voiceName: MutableState<String>,
    status: MutableState<String>,
    clonePreviewStatus: MutableState<String>,
    context: Context,
    backendSettings: State<BossBackendSettings>,
    previewingCloneId: MutableState<String>,
    scope: CoroutineScope,
    previewRequestIdStore: PreviewRequestIdStore,
    clonePreviewClient: PlatformTtsPreviewClient,
    localPreviewPlayer: TemporaryAudioPreviewPlayer,
    renameTarget: MutableState<ClonedVoice?>,
    renameInput: MutableState<String>,
    cloneConfirmDelete: MutableState<ClonedVoice?>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(voice.displayName + "（克隆）", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // createdAt is read as epoch milliseconds and formatted as yyyy-MM-dd. With fallbackMode
        // true the parts join as "相似度受限 · 克隆于 …"; otherwise only the 克隆于 part is shown.
        Text(
            listOfNotNull(
                if (voice.fallbackMode) "相似度受限" else null,
                "克隆于 ${SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(voice.createdAt))}",
            ).joinToString(" · ").ifBlank {
                if (selected) "已选择" else "可用于当前导播配置"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Only select and preview carry weight(1f), so they split the leftover width equally while
        // rename and delete keep their natural width.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = {
                    selectCloneVoice(voiceId, voiceName, status, voice)
                },
                modifier = Modifier.weight(1f),
            ) { Text(if (selected) "已选择" else "选择") }
            // The button is disabled whenever any preview id is set, so a second preview cannot
            // start on any card until the id is empty again.
            OutlinedButton(
                onClick = {
                    previewCloneVoice(
                        context = context,
                        scope = scope,
                        clonePreviewStatus = clonePreviewStatus,
                        backendSettings = backendSettings,
                        previewingCloneId = previewingCloneId,
                        previewRequestIdStore = previewRequestIdStore,
                        clonePreviewClient = clonePreviewClient,
                        localPreviewPlayer = localPreviewPlayer,
                        voice = voice,
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = previewingCloneId.value.isEmpty(),
            ) {
                // The label switches only on the card whose voiceId equals the active preview id.
                Text(if (previewingCloneId.value == voice.voiceId) "试听中" else "试听")
            }
            // Prefilling renameInput with the current display name makes an edit start from the
            // existing name. The card performs no rename itself.
            OutlinedButton(
                onClick = {
                    renameTarget.value = voice
                    renameInput.value = voice.displayName
                },
            ) { Text("重命名") }
            // This only records the voice that awaits confirmation. Nothing is removed here.
            OutlinedButton(
                onClick = { cloneConfirmDelete.value = voice },
            ) { Text("删除") }
        }
    }
}
