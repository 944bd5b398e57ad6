/*
 * Runs one retried generation for a script entry while holding a semaphore permit, and bumps the
 * shared counter only when the resulting Result is a success.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun generateScriptEntry(
    semaphore: Semaphore,
    entry: ScriptEntry,
    repository: StaticScriptEntryGenerationRepository,
    generatedCount: AtomicInteger,
): Result<ScriptEntry> = semaphore.withPermit {
    // The counter is updated before the permit is released; a failed Result leaves it unchanged
    // and is still returned to the caller.
    retryGenerate(repository, entry).also { r ->
        if (r.isSuccess) generatedCount.incrementAndGet()
    }
}
