/*
 * Generates audio for one item while holding a semaphore permit. On success it stores the
 * generated item under its id in the shared map and updates the progress text. On failure it only
 * increments the failure counter.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun generateFixedModuleItem(
    semaphore: Semaphore,
    item: DirectorTtsModuleItem,
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    config: DirectorTtsModuleConfig,
    generatedById: ConcurrentHashMap<String, DirectorTtsModuleItem>,
    successCount: AtomicInteger,
    pendingItems: List<DirectorTtsModuleItem>,
    audioFeedback: MutableState<String>,
    failedCount: AtomicInteger
): Result<DirectorTtsModuleItem> {
    // The permit is held for every retry, so the number of permits caps how many generations run
    // at once; withPermit releases it even if the block throws.
    return semaphore.withPermit {
        // onSuccess and onFailure return the same Result unchanged, so the caller gets
        // retryGenerate's outcome as is.
        retryGenerate(repository, configId, config, item).onSuccess { generated ->
            generatedById[item.id] = generated
            audioFeedback.value = "促单固定音频生成中：${successCount.incrementAndGet()}/${pendingItems.size}"
        }.onFailure {
            // Failures leave the progress text alone. With 5 items and 2 failures, it stops at
            // 3/5.
            failedCount.incrementAndGet()
        }
    }
}
