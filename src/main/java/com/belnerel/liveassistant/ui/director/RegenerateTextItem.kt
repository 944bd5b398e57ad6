/*
 * Asks the backend to regenerate the script text for one local module item and merges the new text
 * into the module. It marks the item as regenerating, fetches a config snapshot, maps the item to
 * a backend script by position, requests regeneration, then refetches the snapshot to read the new
 * text. Both the early exit and the normal end clear the regenerating id.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun regenerateTextItem(
    item: DirectorTtsModuleItem,
    backendSettings: BossBackendSettings,
    configId: String,
    module: DirectorTtsModuleConfig,
    regeneratingTextItemId: MutableState<String?>,
    audioFeedback: MutableState<String>,
    audioFeedbackError: MutableState<Boolean>,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
) {
    regeneratingTextItemId.value = item.id
    audioFeedback.value = "正在重新生成…"
    audioFeedbackError.value = false
    val backend = BossBackendClient()
    val snapshot = backend.formalDirectorConfigSnapshot(backendSettings.baseUrl, backendSettings.token, configId).getOrNull()
    // A failed snapshot fetch yields null, which becomes an empty list here and leads to the
    // not-found branch.
    val urgencySnapshotItems = snapshot?.scriptItems?.filter { it.moduleType == "URGENCY" }.orEmpty()
    // The local item's position among the sorted module items selects the matching backend script item.
    val sortedIds = module.items.sortedBy { it.id }
    // With item ids b, a, c, item c sorts to index 2, so the third URGENCY script item is used; an
    // id missing from module.items gives -1, which getOrNull turns into null.
    val index = sortedIds.indexOfFirst { it.id == item.id }
    val backendItem = urgencySnapshotItems.getOrNull(index)?.scriptItemId
    if (backendItem == null) {
        audioFeedback.value = "重新生成失败：未找到对应后端话术。"
        audioFeedbackError.value = true
        regeneratingTextItemId.value = null
        return
    }
    backend.contentFactoryRegenerateItem(backendSettings.baseUrl, backendSettings.token, backendItem)
        .onSuccess {
            val refreshed = backend.formalDirectorConfigSnapshot(backendSettings.baseUrl, backendSettings.token, configId).getOrNull()
            // The same position is reused on the refreshed list.
            val newScript = refreshed?.scriptItems?.filter { it.moduleType == "URGENCY" }?.getOrNull(index)?.text
            if (!newScript.isNullOrBlank()) {
                val merged = module.items.map { if (it.id == item.id) copyScriptItemText(it, newScript) else it }
                onSaveModule(module.copy(items = merged))
                audioFeedback.value = "已重新生成"
            } else {
                audioFeedback.value = "重新生成完成，但未取到新文本。"
                audioFeedbackError.value = true
            }
        }
        .onFailure {
            audioFeedback.value = mapPromoRegenerateError(it)
            audioFeedbackError.value = true
        }
    regeneratingTextItemId.value = null
}
