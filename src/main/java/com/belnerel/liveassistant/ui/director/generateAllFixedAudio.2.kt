package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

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
    // Every entry gets its own coroutine at once. The shared semaphore, not this loop, bounds how
    // many generate concurrently.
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
    // Results come back in pendingEntries order, not completion order. An empty list yields an
    // empty result without any generation.
    return deferred.awaitAll()
}
