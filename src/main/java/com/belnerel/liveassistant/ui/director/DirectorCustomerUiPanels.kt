package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card holding one section of the customer-scene panel. */
@Composable
internal fun CustomerSectionCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
internal fun DirectorCustomerPromoBatchPlaceholder() {
    Text("每行一条促单话术")
}

@Composable
internal fun DirectorCustomerPromoAddBatchButtonLabel(linesEmpty: Boolean, saving: Boolean) {
    Text(
        when {
            saving -> "正在保存…"
            linesEmpty -> "请先输入话术"
            else -> "保存并生成"
        },
        maxLines = 1,
    )
}

@Composable
internal fun DirectorCustomerPromoAddCancelButtonLabel() {
    Text("取消", maxLines = 1)
}

/** Shows a message on one promo row; sticky marks it as an error that stays until replaced. */
internal fun setPromoItemFeedback(
    feedback: SnapshotStateMap<String, Pair<String, Boolean>>,
    itemId: String,
    message: String,
    sticky: Boolean,
) {
    feedback[itemId] = message to sticky
}

internal fun mapPromoAudioError(error: Throwable): String =
    "固定语音生成失败：${error.message?.takeIf { it.isNotBlank() } ?: "请稍后再试"}"

internal fun mapPromoRegenerateError(error: Throwable): String =
    error.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后再试。"

/**
 * The backend URGENCY script item a local promo item stands for: the one with its id, else the
 * one with its text, else the one at its place among the local items.
 */
internal fun resolvePromoBackendItemId(
    localItems: List<DirectorTtsModuleItem>,
    item: DirectorTtsModuleItem,
    scriptItems: List<BossFormalScriptItem>,
): String? {
    val promos = scriptItems.filter { it.moduleType == "URGENCY" }
    promos.firstOrNull { it.scriptItemId == item.id }?.let { return it.scriptItemId }
    val text = item.displayText.trim()
    promos.firstOrNull { text.isNotBlank() && it.text.trim() == text }?.let { return it.scriptItemId }
    return promos.getOrNull(localItems.indexOfFirst { it.id == item.id })?.scriptItemId
}

/** Hands the backend's promo items that no local item stands for to onPromoAppended. */
internal suspend fun syncPromoItems(
    settings: BossBackendSettings?,
    configId: String,
    items: List<DirectorTtsModuleItem>,
    onPromoAppended: ((List<BossFormalScriptItem>) -> Unit)?,
) {
    val backend = settings ?: return
    val snapshot = BossBackendClient().formalDirectorConfigSnapshot(backend.baseUrl, backend.token, configId).getOrNull() ?: return
    val known = items.mapNotNull { resolvePromoBackendItemId(items, it, snapshot.scriptItems) }.toSet()
    val appended = snapshot.scriptItems.filter { it.moduleType == "URGENCY" && it.scriptItemId !in known }
    if (appended.isNotEmpty()) onPromoAppended?.invoke(appended)
}

/** Marks the batch as saving at once, then saves it in the background. */
internal fun addPromoBatchOnClick(
    scope: CoroutineScope,
    audioFeedback: MutableState<String>,
    backendSettings: BossBackendSettings,
    configId: String,
    lines: List<String>,
    module: DirectorTtsModuleConfig,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    refreshPromoBackend: () -> Unit,
    isFixedAudioModule: Boolean,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    audioFeedbackError: MutableState<Boolean>,
    showPromoAddBatch: MutableState<Boolean>,
    promoBatchText: MutableState<String>,
    promoAddSaving: MutableState<Boolean>,
) {
    promoAddSaving.value = true
    scope.launch {
        addCustomerPromoBatch(
            backendSettings, configId, lines, module, onSaveModule, refreshPromoBackend, isFixedAudioModule,
            fixedAudioRepo, audioFeedback, audioFeedbackError, showPromoAddBatch, promoBatchText, promoAddSaving,
        )
    }
}
