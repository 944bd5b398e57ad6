/*
 * Renders one lazy-list item for creating a cloned voice from a recorded or uploaded reading,
 * using Compose states and collaborators that the caller owns and passes in. The name field,
 * consent checkbox, record, stop and upload buttons write into those shared states. The record
 * button only launches the RECORD_AUDIO permission request. Once recording.value becomes true, the
 * item starts the elapsed-seconds timer and swaps the upload button for a stop button. The stop
 * button passes every collaborator to stopRecordingAndClone. cloneBusy locks the inputs while work
 * runs, and cloneFeedback carries the status text back.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.data.remote.PlatformVoiceCloneClient
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import kotlinx.coroutines.CoroutineScope

// 克隆音色条目：音色名称、朗读提示、授权确认、录音 / 上传按钮及处理状态。
internal class VoiceCloneItemContent(
    private val cloneName: MutableState<String>,
    private val cloneBusy: MutableState<Boolean>,
    private val cloneConsentChecked: MutableState<Boolean>,
    private val recording: MutableState<Boolean>,
    private val recordingStartedAt: MutableState<Long>,
    private val recordingSeconds: MutableState<Int>,
    private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val cloneRecorder: VoiceCloneRecorder,
    private val scope: CoroutineScope,
    private val cloneClient: PlatformVoiceCloneClient,
    private val cloneStore: ClonedVoiceStore,
    private val settings: BossBackendSettings,
    private val previewRequestIdStore: PreviewRequestIdStore,
    private val clonePreviewClient: PlatformTtsPreviewClient,
    private val context: Context,
    private val directorId: String,
    private val settingsStore: DirectorBasicSettingsStore,
    private val basic: DirectorBasicSettings,
    private val cloneFilePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val cloneFeedback: MutableState<String>,
    private val cloneQuota: MutableState<CloneQuota?>,
    private val clones: MutableState<List<ClonedVoice>>,
    private val feedback: MutableState<String>,
) {
    /**
     * Declared as an extension on LazyItemScope, so the caller can invoke the instance directly
     * inside an item { } block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input longer than 30 characters is cut rather than rejected, so pasting a
            // 35-character name keeps only its first 30.
            OutlinedTextField(
                value = cloneName.value,
                onValueChange = { cloneName.value = it.take(30) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("音色名称") },
                singleLine = true,
            )
            // Drawn in the error colour and bold so the recording guidance stands out from the
            // script below it.
            Text(
                "请在安静环境，用自然、有激情的语气朗读下方文字；全程保持单人、清晰、无背景音乐。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
            // The script is joined from three literals into a single Text, and the embedded
            // newline puts the heading on its own line.
            Text(
                "朗读文本：\n" +
                    "各位家人大家好，我是今天的主播，很高兴在直播间和大家见面。" +
                    "今天为大家介绍精选好物，感谢大家的关注和支持。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
            // Tapping anywhere on the row toggles consent, not just the checkbox. It uses the same
            // !cloneBusy guard as the checkbox, so consent cannot change while a clone request is
            // running.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(enabled = !cloneBusy.value) {
                    cloneConsentChecked.value = !cloneConsentChecked.value
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Sets the checkbox's own result directly, while the row click flips the current
                // value; both paths write the same state.
                Checkbox(
                    checked = cloneConsentChecked.value,
                    onCheckedChange = { cloneConsentChecked.value = it },
                    enabled = !cloneBusy.value,
                )
                Text(
                    "我已确认获得说话人的明确授权，同意使用该录音创建克隆音色。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This block exists only while recording, so leaving the branch removes both the
            // counter and its effect.
            if (recording.value) {
                // Keyed on Unit, so recompositions caused by each new recordingSeconds value don't
                // restart the timer. It is cancelled when recording.value turns false and the
                // branch leaves composition.
                LaunchedEffect(Unit) {
                    // Receives the start time and the recording flag so it can derive elapsed
                    // seconds and stop when recording ends.
                    runRecordingTimer(recording, recordingStartedAt, recordingSeconds)
                }
                Text(
                    "录音中：${recordingSeconds.value} 秒（建议 10 至 60 秒）",
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Top alignment keeps the two equal-weight buttons level even when one label wraps
            // onto more lines.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Enabled only when neither recording nor busy, which prevents a second permission
                // request or recording from overlapping the current one.
                OutlinedButton(
                    onClick = {
                        recordPermission.launch(android.Manifest.permission.RECORD_AUDIO)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !recording.value && !cloneBusy.value,
                ) {
                    // The label text is chosen from the recording state rather than fixed here.
                    LocalAlibabaVoicePickerRecordingLabel(recording)
                }
                if (recording.value) {
                    // Shown only while recording, in the slot the upload button otherwise
                    // occupies, so stop and upload never appear together.
                    Button(
                        onClick = {
                            stopRecordingAndClone(
                                cloneRecorder = cloneRecorder, scope = scope,
                                recordingStartedAt = recordingStartedAt,
                                recording = recording, recordingSeconds = recordingSeconds,
                                cloneFeedback = cloneFeedback,
                                cloneClient = cloneClient, cloneStore = cloneStore,
                                cloneQuota = cloneQuota,
                                cloneConsentChecked = cloneConsentChecked,
                                cloneBusy = cloneBusy, cloneName = cloneName,
                                settings = settings,
                                previewRequestIdStore = previewRequestIdStore,
                                clonePreviewClient = clonePreviewClient, context = context,
                                clones = clones, directorId = directorId,
                                feedback = feedback, settingsStore = settingsStore,
                                basic = basic,
                            )
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("停止录音并创建克隆音色")
                    }
                } else {
                    // While recording, this upload button is not composed at all, not merely
                    // disabled.
                    OutlinedButton(
                        onClick = {
                            cloneFilePicker.launch(
                                arrayOf("audio/wav", "audio/mpeg", "audio/mp4"),
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !cloneBusy.value,
                    ) {
                        Text("上传朗读音频")
                    }
                }
            }
            // A plain progress marker tied to the same flag that disables the inputs above.
            if (cloneBusy.value) {
                Text("处理中…", style = MaterialTheme.typography.bodySmall)
            }
            // A blank or whitespace-only message hides the line entirely instead of leaving an
            // empty gap.
            if (cloneFeedback.value.isNotBlank()) {
                Text(
                    cloneFeedback.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
