/*
 * Generates local audio for one edited module item and reports progress through two shared UI
 * states. The error flag is cleared and a progress text is shown before the suspend repository
 * call, and the returned Result then decides between saving the module and flagging an error.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun generateLocalModuleAudio(
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String,
    module: DirectorTtsModuleConfig,
    changed: DirectorTtsModuleItem,
    next: List<DirectorTtsModuleItem>,
    audioFeedback: MutableState<String>,
    audioFeedbackError: MutableState<Boolean>,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
) {
    audioFeedbackError.value = false
    audioFeedback.value = "已保存文字，正在生成本地音频…"
    fixedAudioRepo.generate(configId, module.moduleKey, changed).fold(
        onSuccess = { generated ->
            val updatedItems = next.map { if (it.id == changed.id) generated else it }
            onSaveModule(module.copy(items = updatedItems))
            audioFeedback.value = "已生成本地音频"
        },
        onFailure = { error ->
            audioFeedback.value = "文字已保存，音频生成失败：${error.message ?: "请重试"}"
            audioFeedbackError.value = true
        },
    )
}
