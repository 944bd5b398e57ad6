/*
 * Generates fixed audio for a newly created item and writes the repository's returned item into
 * the saved config, reporting each stage through feedback; on failure onSave is not called.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

suspend fun generateAndSaveCreatedItem(
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    current: DirectorTtsModuleConfig,
    created: DirectorTtsModuleItem,
    feedback: MutableState<String>,
    onSave: (DirectorTtsModuleConfig) -> Unit,
    saved: DirectorTtsModuleConfig,
) {
    feedback.value = "正在生成本机固定音频…"
    repository
        .generate(configId, current.moduleKey, created)
        .onSuccess { updated ->
            val merged = saved.items.map { item -> if (item.id == created.id) updated else item }
            onSave(saved.copy(items = merged))
            feedback.value = "关键词固定音频已生成并保存到本机"
        }.onFailure {
            feedback.value = "文字已保存，音频生成失败：${it.message ?: "请重试"}"
        }
}
