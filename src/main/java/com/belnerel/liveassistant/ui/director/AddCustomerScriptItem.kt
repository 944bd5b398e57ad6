/*
 * Adds one script item to a module and saves it at once; only for the fixed-audio module whose
 * moduleKey is closing_deal, it then generates audio for that item and saves again with the
 * result. Progress and errors go to the shared feedback states, and the add sheet closes at the
 * end.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

/**
 * 新增单条客户话术：先保存条目；若为固定音频模块且 moduleKey == "closing_deal"，
 * 再对该条目调用 [FixedModuleAudioGenerationRepository.generate]，成功后把生成结果保存并更新反馈。
 * 其它模块只保存。
 */
internal suspend fun addCustomerScriptItem(
    module: DirectorTtsModuleConfig,
    text: String,
    isFixedAudioModule: Boolean,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String,
    audioFeedback: MutableState<String>,
    audioFeedbackError: MutableState<Boolean>,
    showAddSheet: MutableState<Boolean>,
) {
    // The new item goes one past the highest existing sortIndex, e.g. indexes 3 and 7 give 8; an
    // empty module gives 1.
    val nextIdx = (module.items.maxOfOrNull { it.sortIndex } ?: 0) + 1
    var item = buildNewScriptItem(text, nextIdx, isFixedAudioModule)

    // 先持久化新条目。
    onSaveModule(module.copy(items = module.items + item))

    // 仅 closing_deal 固定音频模块自动生成；其它情况只保存。
    if (isFixedAudioModule && module.moduleKey == "closing_deal") {
        audioFeedback.value = "正在自动生成固定音频…"
        audioFeedbackError.value = false
        val result = fixedAudioRepo.generate(configId, module.moduleKey, item)
        result.onSuccess { audio ->
            item = audio
            // Rebuilds from the original module.items, not from the list saved above, so the
            // generated item replaces the plain one instead of appearing twice.
            onSaveModule(module.copy(items = module.items + item))
            audioFeedback.value = "话术已保存，固定音频已自动生成。"
        }
        result.onFailure { e ->
            audioFeedback.value = "话术已保存，固定音频自动生成失败：${e.message ?: "可稍后重试"}"
            audioFeedbackError.value = true
        }
    } else {
        audioFeedback.value = "话术已添加。"
        audioFeedbackError.value = false
    }
    // The sheet closes on every path, including a failed generation.
    showAddSheet.value = false
}
