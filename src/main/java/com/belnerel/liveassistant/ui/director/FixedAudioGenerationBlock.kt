package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

@Composable
private fun rememberFixedAudioGenerationBlock(
    pendingEntries: List<FixedAudioConfirmEntry>,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String,
    feedback: MutableState<String>,
    modules: List<DirectorTtsModuleConfig>,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    context: Context,
    generating: MutableState<Boolean>,
    feedbackError: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit {
    return {
        // At most three generate calls run at once, and one entry holds its permit through all its
        // retries and waits.
        val semaphore = Semaphore(3)
        val successCount = AtomicInteger(0)
        val failCount = AtomicInteger(0)
        // Keyed by item id and written from parallel coroutines.
        val updatedItems = ConcurrentHashMap<String, DirectorTtsModuleItem>()
        coroutineScope {
            pendingEntries.map { entry ->
                async {
                    semaphore.withPermit {
                        // Up to three tries, 800 ms apart, with no wait after the last, so a
                        // failing entry holds its permit for at least 1600 ms.
                        val result = retryResult(attempts = 3, delayMs = 800L) {
                            fixedAudioRepo.generate(
                                configId,
                                entry.moduleKey,
                                entry.item,
                            )
                        }
                        result
                            .onSuccess { updatedItem ->
                                updatedItems[entry.item.id] = updatedItem
                                successCount.incrementAndGet()
                                feedback.value = "固定音频生成中：成功 ${successCount.get()} 条"
                            }
                            .onFailure {
                                failCount.incrementAndGet()
                            }
                    }
                }
            }.awaitAll()
        }

        // 批量保存更新后的模块
        val entriesByModule = pendingEntries.groupBy { it.moduleKey }
        for ((moduleKey, pending) in entriesByModule) {
            // Results for a module key not found in modules are never saved.
            val module = modules.find { it.moduleKey == moduleKey } ?: continue
            // Items with no new result keep their old value, and item order stays the same.
            val updatedModuleItems = module.items.map { updatedItems[it.id] ?: it }
            val updatedModule = module.copy(items = updatedModuleItems)
            onSaveModule(updatedModule)

            // 同步脚本条目的 READY 状态（仅 cold_scene）
            if (moduleKey == "cold_scene") {
                // Errors from the script store are swallowed, so later modules still save and the
                // final feedback is still set.
                runCatching {
                    val scriptStore = ScriptEntryStore(context.applicationContext)
                    val allEntries = scriptStore.entriesFor(configId, "cold_scene")
                    val toSave = pending.mapNotNull { pendingEntry ->
                        val entry = allEntries.find { it.entryId == pendingEntry.item.id }
                        val updatedItem = updatedItems[pendingEntry.item.id]
                        // Only entries that were generated successfully and are not already READY
                        // are rewritten.
                        if (entry != null && updatedItem != null && entry.generationStatus != ScriptEntryGenerationStatus.READY) {
                            entry.copy(
                                primaryAudioPath = updatedItem.primaryAudioPath,
                                generationStatus = ScriptEntryGenerationStatus.READY,
                            )
                        } else null
                    }
                    if (toSave.isNotEmpty()) {
                        scriptStore.saveAll(toSave)
                    }
                }
            }
        }

        generating.value = false
        val success = successCount.get()
        val failed = failCount.get()
        feedback.value = "固定音频生成完成：成功 $success 条${if (failed > 0) "，失败 $failed 条" else ""}"
        feedbackError.value = failed > 0
    }
}

/**
 * Returns the first success, otherwise the last failure. With zero or fewer attempts it returns
 * the placeholder failure.
 */
private suspend fun retryResult(
    attempts: Int,
    delayMs: Long,
    block: suspend () -> Result<DirectorTtsModuleItem>,
) = run {
    var last: Result<DirectorTtsModuleItem> = Result.failure(IllegalStateException("未执行"))
    repeat(attempts) { index ->
        last = block()
        if (last.isSuccess) {
            return@run last
        }
        if (index < attempts - 1) {
            delay(delayMs)
        }
    }
    last
}
