/*
 * Works like the single-item generator, but starts from the caller's edited list nextItems. The
 * matching item is looked up there, generated, and swapped back in by id, and that list becomes
 * the module's items passed to onSaveModule.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun generateFixedAudioForItem(
    nextItems: List<DirectorTtsModuleItem>,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String,
    module: DirectorTtsModuleConfig,
    item: DirectorTtsModuleItem,
    audioFeedback: MutableState<String>,
    audioFeedbackError: MutableState<Boolean>,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit
) {
    // Throws NoSuchElementException if nextItems holds no item with item.id. The copy found here,
    // not item itself, is what gets generated.
    val selected = nextItems.first { it.id == item.id }
    audioFeedback.value = "已保存文字，正在生成本地音频…"
    audioFeedbackError.value = false
    fixedAudioRepo.generate(configId, module.moduleKey, selected)
        .onSuccess { generated ->
            val updated = nextItems.map { if (it.id == item.id) generated else it }
            onSaveModule(module.copy(items = updated))
            audioFeedback.value = "已生成本地音频"
        }
        .onFailure { e ->
            audioFeedback.value = "文字已保存，音频生成失败：${e.message ?: "请重试"}"
            // On failure onSaveModule is not called, so nextItems is not written by this function.
            audioFeedbackError.value = true
        }
}
