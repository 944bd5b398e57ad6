package com.belnerel.liveassistant.ui.director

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
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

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
    // These states are keyed on configId, so busy and feedback reset when another config is shown.
    val promoSetBusy = remember(configId) { mutableStateOf(false) }
    val audioFeedback = remember(configId) { mutableStateOf("") }
    val audioFeedbackError = remember(configId) { mutableStateOf(false) }
    val showPromoAddBatch = remember(configId) { mutableStateOf(false) }
    val promoBatchText = remember(configId) { mutableStateOf("") }
    val promoAddSaving = remember(configId) { mutableStateOf(false) }
    val promoUploadUris = remember(configId) { mutableStateOf(emptyList<Uri>()) }
    val promoUploadDesc = remember(configId) { mutableStateOf("") }
    val itemFeedback = remember(configId) { mutableStateMapOf<String, Pair<String, Boolean>>() }
    val previewingItemId = remember(configId) { mutableStateOf<String?>(null) }
    val regeneratingItemId = remember(configId) { mutableStateOf<String?>(null) }
    val promoUploadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        promoUploadUris.value = uris
    }
    val saveItems = { items: List<DirectorTtsModuleItem> -> onSaveModule(module.copy(items = items)) }
    val onPromoTextSaved = { item: DirectorTtsModuleItem, text: String ->
        saveItems(module.items.map {
            when {
                it.id != item.id -> it
                it.mode == DirectorTtsItemMode.FULL_TTS -> it.copy(templateText = text)
                else -> it.copy(text = text, audioPath = "")
            }
        })
    }
    CustomerSectionCard {
        Text(module.moduleTitle, style = MaterialTheme.typography.titleMedium)
        CustomerSceneModuleContent(allItems, scope, promoSetBusy, audioFeedbackError, audioFeedback, fixedAudioRepo, configId, module, onSaveModule)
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
                        deletePromoItem(item, backendSettings, configId, { gone -> saveItems(module.items.filter { it.id != gone.id }) },
                            refreshPromoBackend, itemFeedback, allItems)
                    }
                }) { Text("删除", maxLines = 1) }
            }
            itemFeedback[item.id]?.let { (message, error) ->
                Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (showPromoAddBatch.value) {
            val lines = promoBatchText.value.lines().map { it.trim() }.filter { it.isNotBlank() }.distinct()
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
        }
        if (promoUploadUris.value.isNotEmpty()) {
            OutlinedTextField(
                value = promoUploadDesc.value,
                onValueChange = { promoUploadDesc.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("已选 ${promoUploadUris.value.size} 个音频：每行一条对应促单文字") },
            )
            Button(onClick = {
                customerSceneModulePanelAddAudio(
                    module, promoUploadDesc.value.lines().map { it.trim() }.filter { it.isNotBlank() }, promoUploadUris.value,
                    onSaveModule, context, configId, audioFeedback, audioFeedbackError,
                )
                promoUploadUris.value = emptyList()
                promoUploadDesc.value = ""
            }, modifier = Modifier.fillMaxWidth()) { Text("添加音频") }
        }
        if (audioFeedback.value.isNotBlank()) {
            Text(
                audioFeedback.value,
                style = MaterialTheme.typography.bodySmall,
                color = if (audioFeedbackError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        }
    }
}
