package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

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
    // map is eager, so every async starts before the first await; the semaphore alone limits
    // parallel work. An empty list returns at once.
    pendingAudio.map { item ->
        scope.async {
            // Outcomes of retryGenerate come back as a Result and are counted, not thrown; await
            // rethrows anything else, ending the waiting loop early.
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
