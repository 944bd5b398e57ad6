/*
 * Adds many script lines to a module and saves them in one call. For the fixed-audio closing_deal
 * module, it then generates audio for each added item in turn and saves the whole list a second
 * time. The count of failures goes to the shared feedback states, and the add sheet closes on
 * every path.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

/**
 * 批量新增客户话术（跳过空行和已存在的文本）。
 * 对 closing_deal 固定音频模块，保存后逐条调用 [FixedModuleAudioGenerationRepository.generate]，
 * 把成功生成的条目按 id 替换回列表并再次保存，失败条数体现在反馈中。
 */
internal suspend fun addCustomerScriptLines(
    module: DirectorTtsModuleConfig,
    parsedLines: List<String>,
    isFixedAudioModule: Boolean,
    audioFeedback: MutableState<String>,
    audioFeedbackError: MutableState<Boolean>,
    showAddSheet: MutableState<Boolean>,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String,
) {
    // Duplicates are checked only against texts already in the module, after trimming, so two
    // identical new lines in parsedLines are both added.
    val existingTexts = module.items.map { it.displayText.trim() }.toSet()
    val baseNextIdx = (module.items.maxOfOrNull { it.sortIndex } ?: 0) + 1
    // 排序序号按原始行号递增（被跳过的行也占用序号）。
    val added = parsedLines
        .mapIndexedNotNull { i, line ->
            val t = line.trim()
            if (t.isNotBlank() && t !in existingTexts) {
                // The sort index comes from the line's position, e.g. baseNextIdx 5 with lines
                // "a", "", "b" gives indexes 5 and 7.
                buildNewScriptItem(t, baseNextIdx + i, isFixedAudioModule)
            } else {
                null
            }
        }
    onSaveModule(module.copy(items = module.items + added))
    // Nothing is generated when no line was added, even for closing_deal.
    if (!isFixedAudioModule || module.moduleKey != "closing_deal" || added.isEmpty()) {
        audioFeedback.value = "已添加 ${added.size} 条话术。"
        audioFeedbackError.value = false
        showAddSheet.value = false
        return
    }
    audioFeedback.value = "正在批量自动生成固定音频（${added.size} 条）…"
    audioFeedbackError.value = false
    // Starts from the list already saved; each success swaps its item by id.
    var current = module.items + added
    var failed = 0
    for (newItem in added) {
        val result = fixedAudioRepo.generate(configId, module.moduleKey, newItem)
        result.onSuccess { audio ->
            current = current.map { if (it.id == newItem.id) audio else it }
        }
        // A failure only bumps the counter and the loop goes on to the next item.
        result.onFailure { failed++ }
    }
    // One final save writes every success; if all failed, it repeats the first save's list.
    onSaveModule(module.copy(items = current))
    audioFeedback.value =
        if (failed == 0) "已添加 ${added.size} 条，固定音频已全部自动生成。"
        else "已添加 ${added.size} 条，$failed 条音频生成失败，可在条目上重试。"
    audioFeedbackError.value = failed > 0
    showAddSheet.value = false
}
