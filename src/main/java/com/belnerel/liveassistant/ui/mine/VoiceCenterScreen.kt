package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.data.remote.PlatformVoiceCloneClient
import com.belnerel.liveassistant.domain.model.AlibabaVoice
import com.belnerel.liveassistant.domain.model.AlibabaVoiceCatalog
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A voice the assistant can speak with: the provider's system voices. */
typealias AssistantVoice = AlibabaVoice

private const val VOICE_PREVIEW_TEXT = "各位家人大家好，我是您的直播间智能导播助手，很高兴为大家介绍今天的商品。"

/** Voice center of one director config: system voices, cloned voices and cloning from a picked file. */
@Composable
fun VoiceCenterScreen(
    settings: BossBackendSettings,
    configId: String,
    directorName: String,
    centerMode: VoiceCenterMode,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settingsStore = remember { DirectorBasicSettingsStore(context.applicationContext) }
    val allSettings by settingsStore.settingsFlow.collectAsState(initial = emptyList())
    val active = allSettings.firstOrNull { it.configId == configId } ?: DirectorBasicSettings(configId = configId)
    val previewStore = remember { PreviewRequestIdStore(context.applicationContext) }
    val ttsClient = remember(settings) { platformTtsPreviewClient(settings) }
    val cloneClient = remember(settings) { platformVoiceCloneClient(settings) }
    val cloneStore = remember { ClonedVoiceStore(context) }
    val previewPlayer = remember { TemporaryAudioPreviewPlayer(context) }
    val cloneRecorder = remember { VoiceCloneRecorder(context) }
    DisposableEffect(previewPlayer) { PreviewPlayerDisposable(previewPlayer) }

    val feedback = remember { mutableStateOf("") }
    val previewRequestId = remember { mutableStateOf("") }
    val clonedVoices = remember { mutableStateOf(cloneStore.list()) }
    val defaultPlaying = remember { mutableStateOf(false) }
    val defaultPreviewing = remember { mutableStateOf(false) }
    val defaultPreviewInput = remember { mutableStateOf("") }
    val clonePreviewRequestId = remember { mutableStateOf("") }
    val previewingCloneId = remember { mutableStateOf("") }
    val cloneQuota = remember { mutableStateOf(CloneQuota(0, 0)) }
    val cloneFeedback = remember { mutableStateOf("") }
    val cloneUploading = remember { mutableStateOf(false) }
    val cloneConfirmDelete = remember { mutableStateOf<ClonedVoice?>(null) }
    val renameTarget = remember { mutableStateOf<ClonedVoice?>(null) }
    val renameInput = remember { mutableStateOf("") }
    val clonePanelOpen = remember { mutableStateOf(false) }
    val cloneStatus = remember { mutableStateOf("") }

    LaunchedEffect(settings) {
        cloneQuota.value = fetchCloneQuota(settings) ?: CloneQuota(0, 0)
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) cloneFeedback.value = "需要录音权限才能现场录音。"
    }
    val audioPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            PickedAudioCloneHandler(
                scope, context, cloneClient, cloneStore, clonedVoices, cloneQuota, cloneFeedback, cloneUploading,
                clonePreviewRequestId, settings, previewStore, ttsClient, cloneStatus, configId, clonePanelOpen,
                settingsStore, active,
            ).invoke(uri)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text(
                when (centerMode) {
                    VoiceCenterMode.LIBRARY -> "音色中心"
                    VoiceCenterMode.DIRECTOR_FIXED_PICKER -> "选择播报音色"
                } + if (directorName.isNotBlank()) " · $directorName" else "",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (cloneStatus.value.isNotBlank()) {
            Text(cloneStatus.value, style = MaterialTheme.typography.bodySmall)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = VoiceListContent(
                AlibabaVoiceCatalog.realtimeSystemVoices, feedback, configId, scope, settingsStore, active,
                previewRequestId, context, settings, previewStore, ttsClient, previewPlayer, clonedVoices,
                defaultPlaying, defaultPreviewing, defaultPreviewInput, clonePreviewRequestId, previewingCloneId,
                cloneQuota, cloneFeedback, cloneUploading, cloneConfirmDelete, renameTarget, renameInput,
                permissionLauncher, cloneRecorder, cloneClient, cloneStore, audioPickerLauncher, clonePanelOpen,
            ),
        )
    }

    CloneRenameAndDeleteDialogs(
        renameTarget, renameInput, cloneConfirmDelete, cloneStore, cloneClient, clonedVoices, cloneUploading,
        cloneFeedback, scope, active.voiceId,
    ) { id, name -> select(configId, scope, cloneFeedback, settingsStore, active, id, name) }
}

/**
 * The rename dialog of [renameTarget] and the delete confirmation of [cloneConfirmDelete]. A renamed or
 * deleted voice that is the selected one is passed to [onVoiceSelected] again (blank once deleted).
 */
@Composable
internal fun CloneRenameAndDeleteDialogs(
    renameTarget: MutableState<ClonedVoice?>,
    renameInput: MutableState<String>,
    cloneConfirmDelete: MutableState<ClonedVoice?>,
    cloneStore: ClonedVoiceStore,
    cloneClient: PlatformVoiceCloneClient,
    clonedVoices: MutableState<List<ClonedVoice>>,
    cloneBusy: MutableState<Boolean>,
    cloneFeedback: MutableState<String>,
    scope: CoroutineScope,
    selectedVoiceId: String,
    onVoiceSelected: (String, String) -> Unit,
) {
    renameTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text("重命名音色") },
            text = {
                OutlinedTextField(
                    value = renameInput.value,
                    onValueChange = { renameInput.value = it.take(30) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    runCatching { cloneStore.rename(target.voiceId, renameInput.value) }
                        .onSuccess {
                            clonedVoices.value = cloneStore.list()
                            renameTarget.value = null
                            // The selected voice keeps its saved name in step with the new one.
                            if (selectedVoiceId == target.voiceId) onVoiceSelected(target.voiceId, renameInput.value.trim().take(30))
                        }
                        .onFailure { cloneFeedback.value = it.message ?: "重命名失败" }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renameTarget.value = null }) { Text("取消") } },
        )
    }
    cloneConfirmDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { cloneConfirmDelete.value = null },
            title = { Text("删除克隆音色") },
            text = { Text("删除后无法恢复：${target.displayName}") },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            CloneVoiceDeleteLambda(
                                cloneClient, target, cloneStore, cloneBusy, selectedVoiceId, onVoiceSelected,
                                clonedVoices, cloneFeedback, cloneConfirmDelete,
                            ).invoke()
                        }
                    },
                    enabled = !cloneBusy.value,
                ) { Text("确认删除") }
            },
            dismissButton = { TextButton(onClick = { cloneConfirmDelete.value = null }) { Text("取消") } },
        )
    }
}

/** Clones a voice from the picked audio file, then selects it for the config. */
internal fun handleUriPicked(
    scope: CoroutineScope,
    context: Context,
    cloneClient: PlatformVoiceCloneClient,
    cloneStore: ClonedVoiceStore,
    clonedVoices: MutableState<List<ClonedVoice>>,
    cloneQuota: MutableState<CloneQuota>,
    cloneFeedback: MutableState<String>,
    cloneUploading: MutableState<Boolean>,
    clonePreviewRequestId: MutableState<String>,
    settings: BossBackendSettings,
    previewStore: PreviewRequestIdStore,
    ttsClient: PlatformTtsPreviewClient,
    cloneStatus: MutableState<String>,
    directorId: String,
    clonePanelOpen: MutableState<Boolean>,
    settingsStore: DirectorBasicSettingsStore,
    basic: DirectorBasicSettings,
    uri: Uri,
) {
    if (cloneUploading.value) return
    cloneUploading.value = true
    cloneStatus.value = "正在上传录音并克隆…"
    cloneFeedback.value = ""
    scope.launch {
        runCatching {
            val mimeType = context.contentResolver.getType(uri)?.takeIf { it.isNotBlank() } ?: "audio/mpeg"
            val bytes = withContext(Dispatchers.IO) { readCloneAudioBytes(context, uri) }
            // The picker is opened from the panel that states the speaker's consent.
            cloneVoiceFromAudio(context, settings, cloneClient, cloneStore, previewStore, ttsClient, defaultCloneVoiceName(), true, bytes, mimeType)
        }.onSuccess { (voice, quota) ->
            clonePreviewRequestId.value = ""
            clonedVoices.value = cloneStore.list()
            cloneQuota.value = quota
            // The clone panel closes once its voice exists.
            clonePanelOpen.value = false
            cloneFeedback.value = "克隆成功，已保存并选中「${voice.displayName}」。"
            select(directorId, scope, cloneFeedback, settingsStore, basic, voice.voiceId, voice.displayName)
        }.onFailure {
            if (it is CancellationException) throw it
            cloneFeedback.value = it.message ?: "声音克隆失败，请检查录音后重试。"
        }
        cloneStatus.value = ""
        cloneUploading.value = false
    }
}

/** The voice center's list: preview text, system voices, the clone panel and the cloned voices. */
internal fun buildVoiceList(
    voices: List<AssistantVoice>,
    feedback: MutableState<String>,
    directorId: String,
    scope: CoroutineScope,
    settingsStore: DirectorBasicSettingsStore,
    active: DirectorBasicSettings,
    previewRequestId: MutableState<String>,
    context: Context,
    settings: BossBackendSettings,
    previewStore: PreviewRequestIdStore,
    ttsClient: PlatformTtsPreviewClient,
    previewPlayer: TemporaryAudioPreviewPlayer,
    clonedVoices: MutableState<List<ClonedVoice>>,
    defaultPlaying: MutableState<Boolean>,
    defaultPreviewing: MutableState<Boolean>,
    defaultPreviewInput: MutableState<String>,
    clonePreviewRequestId: MutableState<String>,
    previewingCloneId: MutableState<String>,
    cloneQuota: MutableState<CloneQuota>,
    cloneFeedback: MutableState<String>,
    cloneUploading: MutableState<Boolean>,
    cloneConfirmDelete: MutableState<ClonedVoice?>,
    renameTarget: MutableState<ClonedVoice?>,
    renameInput: MutableState<String>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cloneRecorder: VoiceCloneRecorder,
    cloneClient: PlatformVoiceCloneClient,
    cloneStore: ClonedVoiceStore,
    audioPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    clonePanelOpen: MutableState<Boolean>,
    listScope: LazyListScope,
) {
    listScope.item {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "当前音色：" + active.voiceName.ifBlank { "未选择" },
                fontWeight = FontWeight.Bold,
            )
            OutlinedTextField(
                value = defaultPreviewInput.value,
                onValueChange = { defaultPreviewInput.value = it.take(100) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("试听文案（留空用默认文案）") },
            )
            if (defaultPreviewing.value) Text("正在生成试听…", style = MaterialTheme.typography.bodySmall)
            if (feedback.value.isNotBlank()) Text(feedback.value, style = MaterialTheme.typography.bodySmall)
        }
    }
    listScope.item { Text("系统音色", style = MaterialTheme.typography.titleSmall) }
    listScope.items(voices.size) { index ->
        val voice = voices[index]
        VoiceRow(
            voice.name + " · " + voice.gender + " · " + voice.description,
            active.voiceId == voice.id,
            previewRequestId.value == voice.id,
            previewRequestId.value.isBlank() || previewRequestId.value == voice.id,
            { select(directorId, scope, feedback, settingsStore, active, voice.id, voice.name) },
            {
                previewSystemVoice(
                    voice, context, settings, scope, previewRequestId, defaultPreviewing, defaultPlaying,
                    defaultPreviewInput, feedback, previewStore, ttsClient, previewPlayer,
                )
            },
        )
    }
    listScope.item {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("克隆音色", style = MaterialTheme.typography.titleSmall)
            OutlinedButton(
                onClick = { clonePanelOpen.value = !clonePanelOpen.value },
                modifier = Modifier.fillMaxWidth(),
                enabled = !cloneUploading.value,
                content = { CloneNewVoiceLabel(clonePanelOpen, cloneQuota)(this) },
            )
            if (clonePanelOpen.value) {
                Text(
                    "朗读文本：\n$VOICE_CLONE_READING_TEXT",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "选择录音文件即表示已获得说话人的明确授权，同意使用该录音创建克隆音色。",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = { audioPickerLauncher.launch("audio/*") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !cloneUploading.value,
                ) { Text(if (cloneUploading.value) "正在克隆…" else "选择录音文件") }
            }
            if (cloneFeedback.value.isNotBlank()) {
                Text(cloneFeedback.value, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    val clones = clonedVoices.value
    listScope.items(
        clones.size,
        key = VoiceItemKey({ it.voiceId }, clones),
        contentType = VoiceItemContentType({ "clone" }, clones),
    ) { index ->
        VoiceItemContent(
            clones, directorId, scope, settingsStore, active, cloneFeedback, context, settings, previewStore,
            ttsClient, previewPlayer, previewingCloneId, renameTarget, renameInput, cloneConfirmDelete,
        ).invoke(this, index)
    }
}

/**
 * Previews a system voice: the bundled file when the app ships one under assets/voice_previews, else
 * the preview service reading the preview text. [previewing] holds the voice's id until playback ends.
 */
internal fun previewSystemVoice(
    voice: AssistantVoice,
    context: Context,
    settings: BossBackendSettings,
    scope: CoroutineScope,
    previewing: MutableState<String>,
    loading: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    input: MutableState<String>,
    feedback: MutableState<String>,
    previewStore: PreviewRequestIdStore,
    ttsClient: PlatformTtsPreviewClient,
    previewPlayer: TemporaryAudioPreviewPlayer,
) {
    if (previewing.value.isNotBlank()) return
    previewing.value = voice.id
    feedback.value = ""
    val onDone: (Boolean) -> Unit = { success ->
        playing.value = false
        previewing.value = ""
        if (!success) feedback.value = "试听播放失败"
    }
    val bundled = runCatching {
        context.assets.list("voice_previews").orEmpty().contains("${voice.id.replace(" ", "_")}.wav")
    }.getOrDefault(false)
    if (bundled) {
        playing.value = true
        previewPlayer.playBundledVoicePreview(voice.id, onDone)
        return
    }
    scope.launch {
        loading.value = true
        fetchPreviewAudio(
            settings, previewStore, ttsClient, voice.id, SYSTEM_VOICE_PREVIEW_MODEL,
            input.value.trim().ifBlank { VOICE_PREVIEW_TEXT },
        ).onSuccess { bytes ->
            playing.value = true
            previewPlayer.play(bytes, onDone)
        }.onFailure {
            feedback.value = it.message ?: "试听失败"
            previewing.value = ""
        }
        loading.value = false
    }
}

/** Saves [voiceId] as the voice the config speaks with. */
internal fun select(
    directorId: String,
    scope: CoroutineScope,
    feedback: MutableState<String>,
    settingsStore: DirectorBasicSettingsStore,
    basic: DirectorBasicSettings?,
    voiceId: String,
    voiceName: String,
) {
    if (directorId.isBlank()) {
        feedback.value = "请先创建直播配置，再选择音色。"
        return
    }
    scope.launch {
        runCatching {
            settingsStore.saveSettings(
                (basic ?: DirectorBasicSettings(configId = directorId))
                    .copy(configId = directorId, voiceId = voiceId, voiceName = voiceName),
            )
        }.onSuccess {
            feedback.value = if (voiceId.isBlank()) "已取消选择音色。" else "已选择音色：$voiceName"
        }.onFailure {
            feedback.value = it.message ?: "保存音色失败"
        }
    }
}

/** Plays a cloned voice's saved preview sample, or asks the preview service for one. */
internal fun previewClone(
    context: Context,
    settings: BossBackendSettings,
    scope: CoroutineScope,
    previewingCloneId: MutableState<String>,
    cloneFeedback: MutableState<String>,
    previewStore: PreviewRequestIdStore,
    ttsClient: PlatformTtsPreviewClient,
    previewPlayer: TemporaryAudioPreviewPlayer,
    voice: ClonedVoice,
) {
    if (previewingCloneId.value.isNotBlank()) return
    previewingCloneId.value = voice.voiceId
    scope.launch {
        val saved = voice.previewFilePath.takeIf { it.isNotBlank() }?.let { path ->
            withContext(Dispatchers.IO) { runCatching { readRecordedBytes(java.io.File(path)) }.getOrNull() }
        }
        val audio = if (saved != null) {
            Result.success(saved)
        } else {
            fetchPreviewAudio(settings, previewStore, ttsClient, voice.voiceId, CLONE_VOICE_PREVIEW_MODEL, VOICE_CLONE_READING_TEXT)
        }
        audio.onSuccess { bytes ->
            previewPlayer.play(bytes, { success ->
                previewingCloneId.value = ""
                if (!success) cloneFeedback.value = "试听播放失败"
            })
        }.onFailure {
            cloneFeedback.value = it.message ?: "试听失败"
            previewingCloneId.value = ""
        }
    }
}

/** One voice row: its label, a preview button and a select button. */
@Composable
internal fun VoiceRow(
    label: String,
    selected: Boolean,
    previewing: Boolean,
    previewEnabled: Boolean,
    onSelect: () -> Unit,
    onPreview: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), maxLines = 2, style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = onPreview, enabled = previewEnabled) {
            Text(if (previewing) "试听中" else "试听", maxLines = 1)
        }
        OutlinedButton(onClick = onSelect) { VoiceSettingsSelectionLabel(selected) }
    }
}

internal fun selectVoice(
    voice: AlibabaVoice,
    directorId: String,
    scope: CoroutineScope,
    feedback: MutableState<String>,
    settingsStore: DirectorBasicSettingsStore,
    basic: DirectorBasicSettings?,
) = select(directorId, scope, feedback, settingsStore, basic, voice.id, voice.name)

/** Plays the voice's bundled preview file. */
internal fun previewVoice(
    voice: AlibabaVoice,
    previewPlayer: TemporaryAudioPreviewPlayer,
    previewing: MutableState<String>,
    feedback: MutableState<String>,
) = LocalAlibabaVoicePickerPreviewAction(voice, previewPlayer, previewing, feedback).invoke()

internal fun renameButtonLabel(): @Composable RowScope.() -> Unit = { Text("重命名", maxLines = 1) }

internal fun cloneDeleteButtonLabel(): @Composable RowScope.() -> Unit = { Text("删除", maxLines = 1) }
