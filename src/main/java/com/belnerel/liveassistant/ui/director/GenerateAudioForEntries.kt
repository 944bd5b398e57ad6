/*
 * Starts one async child per pending entry in the caller's scope, handing each child the same
 * semaphore and counter.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.SpeechPack
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.generateAudioForEntries(
    pending: List<ScriptEntry>,
    semaphore: Semaphore,
    pack: SpeechPack,
    repository: StaticScriptEntryGenerationRepository,
    succeededCount: AtomicInteger,
) {
    // Every child is started before any is awaited; awaiting in list order rethrows the first
    // failure reached.
    pending.map { entry -> async { ColdSpeechPackEntryGenerator(semaphore, entry, pack, repository, succeededCount)() } }
        .forEach { it.await() }
}
