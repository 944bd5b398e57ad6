/*
 * Generates fixed audio for a batch of pending keyword items, at most three at a time, retrying
 * each up to three times. Results go into a shared map keyed by item id, and atomic counters drive
 * the progress text. Once all tasks finish, successes replace their originals in current and a
 * single onSave stores the config, with keywordBusy set for the whole run.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

suspend fun generatePendingKeywordAudio(
    pendingAudio: List<DirectorTtsModuleItem>,
    current: DirectorTtsModuleConfig,
    onSave: (DirectorTtsModuleConfig) -> Unit,
    keywordBusy: MutableState<Boolean>,
    feedback: MutableState<String>,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String,
) {
    // Up to three attempts, waiting 800 ms after each failed one that is followed by another.
    suspend fun retryGenerate(
        repository: FixedModuleAudioGenerationRepository,
        configId: String,
        config: DirectorTtsModuleConfig,
        item: DirectorTtsModuleItem,
    ): Result<DirectorTtsModuleItem> {
        // Placeholder only; the loop always runs, so the first generate call overwrites it.
        var result: Result<DirectorTtsModuleItem> = Result.failure(IllegalStateException("未执行"))
        var attempt = 0
        while (attempt < 3) {
            attempt++
            result = repository.generate(configId, config.moduleKey, item)
            if (result.isSuccess) return result
            if (attempt < 3) delay(800L)
        }
        return result
    }

    keywordBusy.value = true
    feedback.value = "正在生成 ${pendingAudio.size} 条关键词本机固定音频…"
    // Caps concurrent generate calls at three; the remaining async tasks suspend until a permit is
    // released.
    val semaphore = Semaphore(3)
    val updates = ConcurrentHashMap<String, DirectorTtsModuleItem>()
    val successCount = AtomicInteger(0)
    val failCount = AtomicInteger(0)
    coroutineScope {
        (pendingAudio.map { item ->
            async {
                semaphore.withPermit {
                    val result = retryGenerate(fixedAudioRepo, configId, current, item)
                    // Read before this task's counter increments: with 2 successes and 1 failure
                    // already recorded, this task reports 4.
                    val progress = successCount.get() + failCount.get() + 1
                    result.onSuccess { generated ->
                        updates[item.id] = generated
                        successCount.incrementAndGet()
                        feedback.value = "关键词本机固定音频 $progress/${pendingAudio.size}"
                    }.onFailure {
                        failCount.incrementAndGet()
                        feedback.value = "关键词本机固定音频 $progress/${pendingAudio.size}（失败 ${failCount.get()}）"
                    }
                }
            }
        }).awaitAll()
    }
    // Items that failed or were not pending keep their current value; updates whose id is absent
    // from current are dropped.
    val mergedItems = current.items.map { updates[it.id] ?: it }
    onSave(current.copy(items = mergedItems))
    // For example, 5 items with 1 failure gives 成功 4 条，失败 1 条; with no failures the failure clause
    // is omitted.
    feedback.value =
        "关键词固定音频：成功 ${successCount.get()} 条${if (failCount.get() > 0) "，失败 ${failCount.get()} 条" else ""}"
    keywordBusy.value = false
}
