package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorConfig
import kotlinx.coroutines.flow.first

internal suspend fun generateAllFixedAudio(
    config: DirectorConfig,
    context: Context,
    directorTtsModuleStore: DirectorTtsModuleStore,
    directorSyncFeedback: MutableState<String>,
) {
    val configId = config.id
    val repo = FixedModuleAudioGenerationRepository(context.applicationContext)
    val modules = directorTtsModuleStore.modulesFlow(configId).first()
    // Targets are collected once up front, so the total in the progress text stays fixed for the
    // whole run.
    val targets = modules
        .filter { it.moduleKey in FIXED_AUDIO_MODULE_KEYS }
        .flatMap { module -> module.items.filter { it.enabled && it.needsFixedAudio }.map { module to it } }

    if (targets.isEmpty()) {
        directorSyncFeedback.value = "没有待生成的固定音频（冷场/促单/关键词）"
        return
    }

    var successCount = 0
    var failCount = 0
    // A failed item only increments failCount; the loop continues with the rest.
    for ((module, item) in targets) {
        repo.generate(configId, module.moduleKey, item).fold(
            onSuccess = { updated ->
                val newItems = module.items.map { if (it.id == updated.id) updated else it }
                directorTtsModuleStore.upsertModule(configId, module.copy(items = newItems))
                successCount++
            },
            onFailure = { failCount++ },
        )
        // Shows successes, not attempts, so failures keep it below the total, e.g. 3/5 after all
        // five are tried.
        directorSyncFeedback.value = "正在生成固定音频 $successCount/${targets.size}…"
    }
    val summary = if (failCount == 0) {
        "一键生成完成：成功 $successCount 条"
    } else {
        "一键生成完成：成功 $successCount 条，失败 $failCount 条（可重试失败项）"
    }
    directorSyncFeedback.value = summary
}
