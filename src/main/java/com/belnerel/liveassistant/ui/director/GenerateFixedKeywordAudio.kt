/*
 * Runs one fixed-keyword audio generation under a shared semaphore, so callers launching many at
 * once are limited to its permit count. Concurrent calls share the item-id map and the atomic
 * success and failure counters, so their tallies never race.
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

// Generates one item's fixed audio while holding a semaphore permit and records the outcome.
internal suspend fun generateFixedKeywordAudio(
    semaphore: Semaphore,
    item: DirectorTtsModuleItem,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String,
    current: DirectorTtsModuleConfig,
    generatedById: ConcurrentHashMap<String, DirectorTtsModuleItem>,
    successCount: AtomicInteger,
    pendingAudio: List<DirectorTtsModuleItem>,
    feedback: MutableState<String>,
    failedCount: AtomicInteger,
) = semaphore.withPermit {
    // The Result is passed back unchanged through also, so the caller still sees each failure
    // after the counters are updated.
    retryGenerate(fixedAudioRepo, configId, current, item).also { result ->
        result.onSuccess { generatedItem ->
            generatedById[item.id] = generatedItem
            // The value after the increment is this call's completion number. For example, the
            // third success out of 5 pending items shows 3/5.
            val completed = successCount.incrementAndGet()
            feedback.value = "关键词固定音频生成中：$completed/${pendingAudio.size}"
        }.onFailure {
            failedCount.incrementAndGet()
        }
    }
}
