/*
 * Generates fixed audio for one item through the repository. On success it swaps the returned item
 * into the module by id, passes the updated module to onSaveModule, then shows a saved message. On
 * failure it shows the exception message, or a fallback, and raises the error flag.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal suspend fun generateFixedAudioAndSave(
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String,
    module: DirectorTtsModuleConfig,
    item: DirectorTtsModuleItem,
    audioFeedback: MutableState<String>,
    audioFeedbackError: MutableState<Boolean>,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit
) {
    audioFeedback.value = "正在生成音频…"
    // Cleared up front so an error flag from an earlier attempt does not stay set while this one
    // runs.
    audioFeedbackError.value = false
    fixedAudioRepo.generate(configId, module.moduleKey, item)
        .onSuccess { generated ->
            val items = module.items.map { if (it.id == item.id) generated else it }
            onSaveModule(module.copy(items = items))
            audioFeedback.value = "音频已生成并保存到本机"
        }
        .onFailure { e ->
            audioFeedback.value = e.message ?: "生成失败"
            audioFeedbackError.value = true
        }
}
