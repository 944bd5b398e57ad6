/*
 * Sends a batch of lines to the backend as script items and, only on success, merges the new
 * non-blank lines into the module and saves it twice: first with text only, then after audio
 * generation has filled in whichever items succeeded. The MutableState arguments carry the UI
 * outcome: the feedback message and error flag, dialog visibility, input text and the saving flag.
 * The saving flag is cleared after either outcome.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

internal suspend fun addCustomerPromoBatch(
    backendSettings: BossBackendSettings,
    configId: String,
    lines: List<String>,
    module: DirectorTtsModuleConfig,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    refreshPromoBackend: () -> Unit,
    isFixedAudioModule: Boolean,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    audioFeedback: MutableState<String>,
    audioFeedbackError: MutableState<Boolean>,
    showPromoAddBatch: MutableState<Boolean>,
    promoBatchText: MutableState<String>,
    promoAddSaving: MutableState<Boolean>,
) {
    BossBackendClient().addFormalScriptItems(
        backendSettings.baseUrl,
        backendSettings.token,
        configId,
        "URGENCY",
        lines,
    ).onSuccess { _ ->
        // Lines already present in the module (by trimmed text) are not added again.
        val existing = module.items.map { it.displayText.trim() }.toSet()
        // Sort indices start one past the current maximum, or at 1 for an empty module; with a max
        // of 4, the line at index 2 gets 7. Skipped lines still use up their index, so gaps can
        // appear.
        var sort = module.items.maxOfOrNull { it.sortIndex }?.plus(1) ?: 1
        val newItems = lines.mapIndexedNotNull { index, raw ->
            val line = raw.trim()
            if (line.isBlank() || line in existing) return@mapIndexedNotNull null
            buildNewScriptItem(line, sort + index, isFixedAudioModule)
        }
        var merged = module.items + newItems
        // This first save persists the new items before any generate call runs.
        onSaveModule(module.copy(items = merged))
        // Generate audio for each new item; text stays saved even when generation fails.
        var failed = 0
        // Items are generated one after another, and each success replaces the matching item by id
        // in merged.
        newItems.forEach { item ->
            fixedAudioRepo.generate(configId, module.moduleKey, item).fold(
                onSuccess = { withUrl ->
                    merged = merged.map { if (it.id == item.id) withUrl else it }
                },
                onFailure = { failed++ },
            )
        }
        // Items whose generation failed keep their text-only version in this save.
        onSaveModule(module.copy(items = merged))
        if (failed > 0) {
            audioFeedback.value = "文字已保存，$failed 条音频生成失败，可在条目上重试"
            audioFeedbackError.value = true
        }
        // The dialog is closed and the input is cleared only on backend success, so a failed
        // request leaves both as typed.
        refreshPromoBackend()
        showPromoAddBatch.value = false
        promoBatchText.value = ""
    }.onFailure {
        // Falls back to a fixed message when the exception has none.
        audioFeedback.value = it.message ?: "批量添加失败"
        audioFeedbackError.value = true
    }
    promoAddSaving.value = false
}
