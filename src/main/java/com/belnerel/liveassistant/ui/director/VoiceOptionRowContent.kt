/*
 * Draws one voice option row, with the label filling the remaining width and a preview button on
 * the right that starts playback through previewVoice. The shared previewingVoiceId holds the id
 * being previewed and is blank when idle. Every row built here reads it, so while any preview runs
 * all these buttons are disabled and only the matching row shows the in-progress text.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * 单行音色选择项内容：音色名称 + 「试听」按钮。
 *
 * - 点击「试听」：试听该音色；任一音色试听中时按钮不可用。
 * - 试听播放中按钮切换为「试听中…」状态。
 */
@Composable
internal fun VoiceOptionRowContent(
    option: PackVoiceOption,
    previewingVoiceId: MutableState<String>,
    backendSettings: State<BossBackendSettings>,
    voicePreviewError: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    player: TemporaryAudioPreviewPlayer,
) {
    // The label gets weight 1f so that a long name is cut to one line rather than pushing the
    // button off the row.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 左侧：音色名称（占据剩余宽度）
        Text(
            text = option.label,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // 右侧：试听按钮（原生 TextButton，播放中显示「试听中…」）
        TextButton(
            onClick = {
                previewVoice(
                    scope = scope,
                    previewingVoiceId = previewingVoiceId,
                    backendSettings = backendSettings,
                    voicePreviewError = voicePreviewError,
                    context = context,
                    voicePreviewPlayer = player,
                    voiceId = option.id,
                )
            },
            enabled = previewingVoiceId.value.isBlank(),
        ) {
            // This compares ids, so while voice B is previewing, row A shows the plain label but
            // stays disabled.
            Text(if (previewingVoiceId.value == option.id) "试听中…" else "试听", maxLines = 1)
        }
    }
}
