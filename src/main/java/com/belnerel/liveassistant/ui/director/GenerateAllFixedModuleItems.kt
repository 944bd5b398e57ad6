/*
 * Starts one coroutine per pending item in the receiver scope and suspends until all of them
 * finish, returning one Result per item in the same order as pendingItems. All coroutines start at
 * once; the shared semaphore decides how many run generation at the same time. The result map,
 * both counters and the progress text are shared by every coroutine, so each must be thread-safe.
 * An empty list returns an empty list at once.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.generateAllFixedModuleItems(
    pendingItems: List<DirectorTtsModuleItem>,
    semaphore: Semaphore,
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    config: DirectorTtsModuleConfig,
    generatedById: ConcurrentHashMap<String, DirectorTtsModuleItem>,
    successCount: AtomicInteger,
    audioFeedback: MutableState<String>,
    failedCount: AtomicInteger
): List<Result<DirectorTtsModuleItem>> = pendingItems.map { item ->
    async {
        // Each worker gets the whole pendingItems list only so its progress text can show the list
        // size as the total.
        generateFixedModuleItem(
            semaphore = semaphore,
            item = item,
            repository = repository,
            configId = configId,
            config = config,
            generatedById = generatedById,
            successCount = successCount,
            pendingItems = pendingItems,
            audioFeedback = audioFeedback,
            failedCount = failedCount
        )
    }
}.awaitAll()
