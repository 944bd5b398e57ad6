/*
 * Renders a Compose editor for one promo-line module. Each item of the module gets a row of
 * buttons that launch coroutines for fixed audio, preview, regeneration and deletion. Below the
 * rows sit three ways to add lines: a batch text form, picked audio files, or a live microphone
 * recording. Recorded and picked audio both land in promoUploadUris, which brings up the
 * description field and the add-audio button. Item-list edits made directly here go out as a
 * module copy through onSaveModule, and most UI state is keyed on configId so it resets when the
 * config changes.
 */
package com.belnerel.liveassistant.ui.director

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.ui.mine.VoiceCloneRecorder
import com.belnerel.liveassistant.ui.mine.runRecordingTimer

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The customer-scene promo module: its pending fixed audio, its lines with their audio actions,
 * and adding lines by text or by uploaded audio.
 */
@Composable
internal fun CustomerSceneModulePanel(
    module: DirectorTtsModuleConfig,
    configId: String,
    backendSettings: BossBackendSettings,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    refreshPromoBackend: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val allItems = module.items
    // Keyed on configId, so busy flags, feedback and pending uploads from a previous config are
    // recreated empty instead of carrying over.
    val promoSetBusy = remember(configId) { mutableStateOf(false) }
    val audioFeedback = remember(configId) { mutableStateOf("") }
    val audioFeedbackError = remember(configId) { mutableStateOf(false) }
    val showPromoAddBatch = remember(configId) { mutableStateOf(false) }
    val promoBatchText = remember(configId) { mutableStateOf("") }
    val promoAddSaving = remember(configId) { mutableStateOf(false) }
    val promoUploadUris = remember(configId) { mutableStateOf(emptyList<Uri>()) }
    val promoUploadDesc = remember(configId) { mutableStateOf("") }
    // Maps item id to (message, isError); it is read back under each item row as that item's own
    // feedback line.
    val itemFeedback = remember(configId) { mutableStateMapOf<String, Pair<String, Boolean>>() }
    val previewingItemId = remember(configId) { mutableStateOf<String?>(null) }
    // Holds the id of the item being regenerated; while non-null, every regenerate button is
    // disabled.
    val regeneratingItemId = remember(configId) { mutableStateOf<String?>(null) }
    // A new pick replaces the pending list rather than appending; a cancelled pick yields an empty
    // list, which hides the description field below.
    val promoUploadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        promoUploadUris.value = uris
    }
    // Unlike the configId-keyed state above, the recorder state is remembered without a key, so it
    // is not reset by a config change.
    val promoRecorder = remember { VoiceCloneRecorder(context) }
    val promoRecording = remember { mutableStateOf(false) }
    val promoRecordJob = remember { mutableStateOf<Job?>(null) }
    val promoRecordStartAt = remember { mutableStateOf(0L) }
    val promoRecordingSeconds = remember { mutableStateOf(0) }
    val promoRecordError = remember { mutableStateOf("") }
    // The effect is tied to this recorder instance; its onDispose result comes from
    // PromoRecordingDisposable, given the recorder, the job and the recording flag.
    DisposableEffect(promoRecorder) { PromoRecordingDisposable(promoRecorder, promoRecordJob, promoRecording) }
    // A finished recording is handed on like an uploaded file, so its promo text is asked next.
    val stopPromoRecording: () -> Unit = {
        promoRecordJob.value?.cancel()
        promoRecordJob.value = null
        promoRecording.value = false
        val file = promoRecorder.stop()
        if (file == null) {
            // A null file from stop() is treated as nothing recorded, and the user is asked to
            // record again.
            promoRecordError.value = "没有录到声音，请重新录音。"
        } else {
            // The single recorded file replaces any previously picked files.
            promoUploadUris.value = listOf(Uri.fromFile(file))
        }
    }
    // Permission is requested on every tap; if it is denied, only the message is set and recording
    // never starts.
    val promoRecordPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            promoRecordError.value = "需要录音权限才能现场录音。"
            return@rememberLauncherForActivityResult
        }
        // An exception from start() becomes the on-screen error text, with a fixed fallback when
        // it carries no message.
        runCatching { promoRecorder.start() }
            .onSuccess {
                promoRecordError.value = ""
                promoRecording.value = true
                // The start time and counter are reset before the timer child starts, so each
                // recording counts up from 0.
                promoRecordStartAt.value = System.currentTimeMillis()
                promoRecordingSeconds.value = 0
                // One job owns both the timer child and the 60-second auto-stop. When the user
                // stops early, the job is cancelled, which cancels the pending delay and the timer
                // with it, so stopPromoRecording is not run twice.
                promoRecordJob.value = scope.launch {
                    launch { runRecordingTimer(promoRecording, promoRecordStartAt, promoRecordingSeconds) }
                    delay(60_000)
                    stopPromoRecording()
                }
            }
            .onFailure { promoRecordError.value = it.message ?: "无法开始录音" }
    }
    // Only the items list is replaced; every other module field is kept from the current module.
    val saveItems = { items: List<DirectorTtsModuleItem> -> onSaveModule(module.copy(items = items)) }
    // Swaps in the edited text for every item whose id matches. If no id matches, the list is
    // saved unchanged.
    val onPromoTextSaved = { item: DirectorTtsModuleItem, text: String ->
        saveItems(module.items.map { if (it.id == item.id) copyScriptItemText(it, text) else it })
    }
    CustomerSectionCard {
        Text(module.moduleTitle, style = MaterialTheme.typography.titleMedium)
        CustomerSceneModuleContent(allItems, scope, promoSetBusy, audioFeedbackError, audioFeedback, fixedAudioRepo, configId, module, onSaveModule)
        // allItems is the module's list at this composition; each button lambda captures its own
        // item.
        allItems.forEach { item ->
            Text(item.displayText, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = {
                    scope.launch { generateFixedAudioAndSave(fixedAudioRepo, configId, module, item, audioFeedback, audioFeedbackError, onSaveModule) }
                }) { FixedAudioLabel(item) }
                OutlinedButton(onClick = {
                    scope.launch {
                        customerFullScriptPromoPreviewAudio(item, backendSettings, configId, context, previewingItemId, itemFeedback, allItems, scope)
                    }
                }) { Text(if (previewingItemId.value == item.id) "试听中…" else "▶试听", maxLines = 1) }
                OutlinedButton(onClick = {
                    scope.launch {
                        PromoRegenerateAction(
                            item, backendSettings, configId, regeneratingItemId, itemFeedback, allItems, audioFeedback,
                            audioFeedbackError, onPromoTextSaved, refreshPromoBackend,
                        ).regenerate()
                    }
                }, enabled = regeneratingItemId.value == null) { Text("重新生成", maxLines = 1) }
                OutlinedButton(onClick = {
                    scope.launch {
                        // The callback filters by the id handed back, so items that share that id
                        // are all removed together.
                        deletePromoItem(item, backendSettings, configId, { gone -> saveItems(module.items.filter { it.id != gone.id }) },
                            refreshPromoBackend, itemFeedback, allItems)
                    }
                }) { Text("删除", maxLines = 1) }
            }
            // The boolean in the pair picks the error colour over the muted one.
            itemFeedback[item.id]?.let { (message, error) ->
                Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (showPromoAddBatch.value) {
            // Recomputed on each recomposition. Lines are trimmed, blanks are dropped and
            // duplicates removed, so "a\n\n a\nb" gives [a, b].
            val lines = promoBatchText.value.lines().map { it.trim() }.filter { it.isNotBlank() }.distinct()
            // CustomerSceneModulePanelContent returns a composable that is invoked at once; the
            // module's membership in FIXED_AUDIO_MODULE_KEYS is passed in as a boolean.
            CustomerSceneModulePanelContent(
                promoBatchText, lines, promoAddSaving, scope, backendSettings, configId, module,
                module.moduleKey in FIXED_AUDIO_MODULE_KEYS, onSaveModule, fixedAudioRepo, audioFeedback,
                audioFeedbackError, refreshPromoBackend, showPromoAddBatch,
            )()
        } else {
            Button(onClick = { showPromoAddBatch.value = true }, modifier = Modifier.fillMaxWidth()) { Text("添加促单话术") }
            Text(
                "支持1条或多条：1行=1条，N行=N条；保存后生成固定音频",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedButton(onClick = { promoUploadLauncher.launch(arrayOf("audio/*")) }, modifier = Modifier.fillMaxWidth()) {
                Text("上传促单音频")
            }
            Text(
                "支持1个或多个音频文件；按顺序填写对应促单文字",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (promoRecording.value) {
                Text(
                    "录音中：${promoRecordingSeconds.value} 秒（建议 10 至 60 秒，到 60 秒自动停止）",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                OutlinedButton(onClick = stopPromoRecording, modifier = Modifier.fillMaxWidth()) { Text("停止录音") }
            } else {
                OutlinedButton(
                    onClick = { promoRecordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("现场录音") }
            }
            if (promoRecordError.value.isNotBlank()) {
                Text(promoRecordError.value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        }
        // Pending audio is shown whether or not the batch form is open.
        if (promoUploadUris.value.isNotEmpty()) {
            OutlinedTextField(
                value = promoUploadDesc.value,
                onValueChange = { promoUploadDesc.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("已选 ${promoUploadUris.value.size} 个音频：每行一条对应促单文字") },
            )
            // Descriptions are trimmed and blanks dropped but not deduplicated, unlike the batch
            // text. With 3 files and 2 lines, both lists are passed as they are, and the call
            // decides how they pair. The pending files and text are cleared right after this
            // synchronous call, whatever its result.
            Button(onClick = {
                customerSceneModulePanelAddAudio(
                    module, promoUploadDesc.value.lines().map { it.trim() }.filter { it.isNotBlank() }, promoUploadUris.value,
                    onSaveModule, context, configId, audioFeedback, audioFeedbackError,
                )
                promoUploadUris.value = emptyList()
                promoUploadDesc.value = ""
            }, modifier = Modifier.fillMaxWidth()) { Text("添加音频") }
        }
        // A shared status line at the bottom of the card; the error flag switches it from the
        // primary colour to the error colour.
        if (audioFeedback.value.isNotBlank()) {
            Text(
                audioFeedback.value,
                style = MaterialTheme.typography.bodySmall,
                color = if (audioFeedbackError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        }
    }
}
