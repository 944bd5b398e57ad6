/*
 * Regenerates fixed audio for an edited item after its text is saved, swapping the repository's
 * result into the saved config by id and reporting status through feedback; on failure only
 * feedback changes.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

suspend fun generateAndSaveEditedItem(
    saved: DirectorTtsModuleConfig,
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    current: DirectorTtsModuleConfig,
    feedback: MutableState<String>,
    item: DirectorTtsModuleItem,
    onSave: (DirectorTtsModuleConfig) -> Unit,
) {
    feedback.value = "已保存修改，正在生成本机固定音频…"
    // Generates from the copy already in saved rather than the passed item; first throws
    // NoSuchElementException if saved lacks that id.
    val target = saved.items.first { it.id == item.id }
    repository
        .generate(configId, current.moduleKey, target)
        .onSuccess { updated ->
            val merged = saved.items.map { i -> if (i.id == item.id) updated else i }
            onSave(saved.copy(items = merged))
            feedback.value = "关键词固定音频已生成并保存到本机"
        }.onFailure {
            feedback.value = "文字已保存，音频生成失败：${it.message ?: "请重试"}"
        }
}
