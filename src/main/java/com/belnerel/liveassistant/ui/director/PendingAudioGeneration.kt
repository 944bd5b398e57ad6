/*
 * Starts one coroutine per pending item, lets the semaphore pace them, and records each successful
 * item in the shared map keyed by item id. Shared atomic counters drive the progress text.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * 并发为待生成的项目生成固定音频，并发数由 semaphore 限制
 */
private suspend fun generatePendingItems(
    scope: CoroutineScope,
    pendingItems: List<DirectorTtsModuleItem>,
    semaphore: Semaphore,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String,
    module: DirectorTtsModuleConfig,
    generatedById: ConcurrentHashMap<String, DirectorTtsModuleItem>,
    successCount: AtomicInteger,
    failedCount: AtomicInteger,
    setAudioFeedback: (String) -> Unit,
    retryGenerate: suspend (
        FixedModuleAudioGenerationRepository,
        String,
        DirectorTtsModuleConfig,
        DirectorTtsModuleItem
    ) -> Result<DirectorTtsModuleItem>
): List<Result<DirectorTtsModuleItem>> {
    // Mapping to deferreds and then calling awaitAll returns results in pendingItems order,
    // whatever order they finish in. An empty list yields an empty result.
    return pendingItems.map { item ->
        scope.async {
            // The permit is acquired before try, so finally only releases a permit this coroutine
            // holds.
            semaphore.acquire()
            try {
                val result = retryGenerate(fixedAudioRepo, configId, module, item)

                // The progress text counts successes only. With 4 items, the second success shows
                // "2/4" even if another item failed.
                result.onSuccess { generated ->
                    generatedById[item.id] = generated
                    setAudioFeedback("固定音频生成中：${successCount.incrementAndGet()}/${pendingItems.size}")
                }
                // A failure goes only to failedCount and does not change the progress text.
                if (result.exceptionOrNull() != null) {
                    failedCount.incrementAndGet()
                }
                result
            } finally {
                // Releasing in finally returns the permit even when retryGenerate throws or is
                // cancelled.
                semaphore.release()
            }
        }
    }.awaitAll()
}
