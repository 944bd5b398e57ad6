/*
 * Generates audio for one confirmation entry while holding a permit from the given semaphore, so
 * its permit count caps how many generations run at once. The result is recorded in the shared map
 * and counters, which concurrent coroutines may update, then returned unchanged.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun generateFixedAudioEntry(
    semaphore: Semaphore,
    entry: FixedAudioConfirmEntry,
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    generatedByItemId: ConcurrentHashMap<String, DirectorTtsModuleItem>,
    successCount: AtomicInteger,
    pendingEntries: List<FixedAudioConfirmEntry>,
    feedback: MutableState<String>,
    failedCount: AtomicInteger,
): Result<DirectorTtsModuleItem> = semaphore.withPermit {
    val result = generateWithRetry(
        repository = repository,
        configId = configId,
        entry = entry,
    )
    result.onSuccess { generated ->
        generatedByItemId[entry.item.id] = generated
        val current = successCount.incrementAndGet()
        // Progress counts successes only, so with 3 pending entries and one failure the text ends
        // at 2/3.
        feedback.value = "固定音频生成中：$current/${pendingEntries.size}"
    }.onFailure {
        failedCount.incrementAndGet()
    }
    result
}
