/*
 * Generates audio for the selected items one at a time, collecting each successful result into a
 * running copy of the module's items. It then saves the module once and reports success and
 * failure counts.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun generateFixedAudioForSelected(
    module: DirectorTtsModuleConfig,
    selectedItems: List<DirectorTtsModuleItem>,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    audioFeedback: MutableState<String>,
    audioFeedbackError: MutableState<Boolean>,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String
) {
    audioFeedback.value = "正在批量生成音频…"
    audioFeedbackError.value = false
    // Reassigned on every success, so later replacements build on earlier ones.
    var items = module.items
    var successCount = 0
    var failCount = 0
    // Items whose needsFixedAudio is false are skipped and counted as neither success nor failure.
    selectedItems.filter { it.needsFixedAudio }.forEach { item ->
        fixedAudioRepo.generate(configId, module.moduleKey, item)
            .onSuccess { generated ->
                items = items.map { existing ->
                    if (existing.id == item.id) generated else existing
                }
                successCount++
            }
            .onFailure { failCount++ }
    }
    onSaveModule(module.copy(items = items))
    // The total is selectedItems.size, which includes skipped items. For example, 5 selected with
    // 2 needing audio and both succeeding shows a total of 5, with 2 succeeded and 0 failed.
    audioFeedback.value = "共${selectedItems.size}条：成功 $successCount · 失败 $failCount"
    audioFeedbackError.value = failCount > 0
}
