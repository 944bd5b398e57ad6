/*
 * Starts one async generation per pending entry in the caller's scope, then suspends until all
 * finish. The shared semaphore caps how many run at once, and successful generations are tallied
 * in the shared counter.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.generatePendingScriptEntries(
    pendingEntries: List<ScriptEntry>,
    semaphore: Semaphore,
    repository: StaticScriptEntryGenerationRepository,
    generatedCount: AtomicInteger,
) {
    // Every deferred is created before any await, so the generations run concurrently rather than
    // one after another; the returned Results are discarded.
    pendingEntries.map { entry ->
        this.async {
            generateScriptEntry(semaphore, entry, repository, generatedCount)
        }
    }.forEach { it.await() }
}
