/*
 * Generates fixed audio for module items and reports progress through a feedback string. The
 * context-based overload takes one snapshot of the config's modules and generates each enabled
 * item flagged as needing fixed audio, one at a time. It saves each successful item back into its
 * module and then shows a success/failure summary. The other two overloads start one async task
 * per pending entry in the given scope. Those tasks share one semaphore, a concurrent map of
 * generated items and atomic counters.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleKeys
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore

// The modules whose items get fixed audio: cold scene, promos and keyword replies.
internal val FIXED_AUDIO_MODULE_KEYS = setOf(
    DirectorTtsModuleKeys.COLD_SCENE,
    DirectorTtsModuleKeys.CLOSING_DEAL,
    DirectorTtsModuleKeys.COMMENT_KEYWORD,
)

internal suspend fun generateAllFixedAudio(
    config: DirectorConfig,
    context: Context,
    directorTtsModuleStore: DirectorTtsModuleStore,
    directorSyncFeedback: MutableState<String>,
) {
    val configId = config.id
    val repo = FixedModuleAudioGenerationRepository(context.applicationContext)
    val modules = directorTtsModuleStore.modulesFlow(configId).first()
    // Pairs each target item with its owning module, so a success can be written back into that
    // module.
    val targets = modules
        .filter { it.moduleKey in FIXED_AUDIO_MODULE_KEYS }
        .flatMap { module -> module.items.filter { it.enabled && it.needsFixedAudio }.map { module to it } }

    // When there is nothing to generate, the function reports that and returns before creating any
    // generation work.
    if (targets.isEmpty()) {
        directorSyncFeedback.value = "没有待生成的固定音频（冷场/促单/关键词）"
        return
    }

    var successCount = 0
    var failCount = 0
    // Keys stay the original snapshot modules, and values track the newest copy. With two
    // successes in one module, the second update is built on items that already hold the first,
    // instead of the stale snapshot.
    val latestModules = modules.associateWith { it }.toMutableMap()
    // Items are generated in sequence. A failure only increments failCount and is not retried.
    for ((module, item) in targets) {
        // Each success is upserted immediately, so earlier results persist even if a later item
        // fails.
        repo.generate(configId, module.moduleKey, item).fold(
            onSuccess = { updated ->
                val latest = latestModules[module] ?: module
                val newItems = latest.items.map { if (it.id == updated.id) updated else it }
                val newModule = latest.copy(items = newItems)
                directorTtsModuleStore.upsertModule(configId, newModule)
                latestModules[module] = newModule
                successCount++
            },
            onFailure = { failCount++ },
        )
        // Progress counts only successes. For example, 3 targets with 1 failure ends at 2/3 before
        // the summary replaces it.
        directorSyncFeedback.value = "正在生成固定音频 $successCount/${targets.size}…"
    }
    val summary = if (failCount == 0) {
        "一键生成完成：成功 $successCount 条"
    } else {
        "一键生成完成：成功 $successCount 条，失败 $failCount 条（可重试失败项）"
    }
    directorSyncFeedback.value = summary
}

/**
 * Every task gets the same semaphore, map and counters, which is why thread-safe types are used
 * for them.
 */
internal suspend fun generateAllFixedAudio(
    scope: CoroutineScope,
    pendingEntries: List<FixedAudioConfirmEntry>,
    semaphore: Semaphore,
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    generatedByItemId: ConcurrentHashMap<String, DirectorTtsModuleItem>,
    successCount: AtomicInteger,
    feedback: MutableState<String>,
    failedCount: AtomicInteger,
): List<Result<DirectorTtsModuleItem>> {
    val deferred = pendingEntries.map { entry ->
        scope.async {
            generateFixedAudioEntry(
                semaphore = semaphore,
                entry = entry,
                repository = repository,
                configId = configId,
                generatedByItemId = generatedByItemId,
                successCount = successCount,
                pendingEntries = pendingEntries,
                feedback = feedback,
                failedCount = failedCount,
            )
        }
    }
    // Results come back in the order of pendingEntries. If any task throws, awaitAll throws
    // instead of returning.
    return deferred.awaitAll()
}

// Starts generation for every pending item at once, then waits for all of them in order.
private suspend fun generateAllFixedAudio(
    scope: CoroutineScope,
    pendingAudio: List<DirectorTtsModuleItem>,
    semaphore: Semaphore,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String,
    current: DirectorTtsModuleConfig,
    generatedById: ConcurrentHashMap<String, DirectorTtsModuleItem>,
    successCount: AtomicInteger,
    feedback: MutableState<String>,
    failedCount: AtomicInteger,
) {
    // The results of the tasks are discarded. Their output reaches callers only through
    // generatedById and the counters.
    pendingAudio.map { item ->
        scope.async {
            generateFixedKeywordAudio(
                semaphore = semaphore,
                item = item,
                fixedAudioRepo = fixedAudioRepo,
                configId = configId,
                current = current,
                generatedById = generatedById,
                successCount = successCount,
                pendingAudio = pendingAudio,
                feedback = feedback,
                failedCount = failedCount,
            )
        }
    }.forEach { task -> task.await() }
}
