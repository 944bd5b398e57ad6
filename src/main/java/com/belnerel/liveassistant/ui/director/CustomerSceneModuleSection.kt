package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

@Composable
private fun CustomerSceneModulePanel(
    module: DirectorTtsModuleConfig,
    configId: String,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the item list, so the copies that carry this module's key are rebuilt only when the
    // items change.
    val allItems = remember(module.items) {
        module.items.map { it.copy(module = module.moduleKey) }
    }
    // These states are keyed on configId, so busy and feedback reset when another config is shown.
    var promoSetBusy by remember(configId) { mutableStateOf(false) }
    var audioFeedback by remember(configId) { mutableStateOf("") }
    var audioFeedbackError by remember(configId) { mutableStateOf(false) }
    CustomerSectionCard {
        val missingCount = allItems.count { it.needsFixedAudio }
        Text(
            "固定音频仅生成并保存到本机。修改话术并保存后会自动重新生成；当前待生成 $missingCount 条。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Button(
            onClick = {
                scope.launch {
                    // Up to three attempts per item, 800 ms apart.
                    suspend fun retryGenerate(
                        fixedAudioRepo: FixedModuleAudioGenerationRepository,
                        configId: String,
                        module: DirectorTtsModuleConfig,
                        item: DirectorTtsModuleItem,
                    ): Result<DirectorTtsModuleItem> {
                        // This value is always overwritten, because repeat(3) runs at least once.
                        var last: Result<DirectorTtsModuleItem> = Result.failure(IllegalStateException("未执行"))
                        repeat(3) { attempt ->
                            last = fixedAudioRepo.generate(configId, module.moduleKey, item)
                            if (last.isSuccess) return last
                            // No wait follows the last attempt, so a failing item waits 1600 ms in
                            // all.
                            if (attempt < 2) delay(800)
                        }
                        return last
                    }

                    promoSetBusy = true
                    audioFeedbackError = false
                    audioFeedback = "正在生成 $missingCount 条促单固定音频…"
                    val missing = allItems.filter { it.needsFixedAudio }
                    // At most three generations run at the same time.
                    val sem = Semaphore(3)
                    // Several coroutines write to this map and these counters.
                    val updated = ConcurrentHashMap<String, DirectorTtsModuleItem>()
                    val okCount = AtomicInteger(0)
                    val failCount = AtomicInteger(0)
                    // Failures come back as Result values rather than exceptions, so one failed
                    // item does not cancel the others. This block returns only after every item is
                    // finished.
                    coroutineScope {
                        missing.map { item ->
                            async {
                                sem.withPermit {
                                    retryGenerate(fixedAudioRepo, configId, module, item)
                                        .onSuccess {
                                            updated[item.id] = it
                                            okCount.incrementAndGet()
                                            audioFeedback = "固定音频：完成 ${okCount.get()} / ${missing.size}…"
                                        }
                                        .onFailure {
                                            failCount.incrementAndGet()
                                            // Messages are written in completion order, so the
                                            // last one to finish decides the interim text.
                                            audioFeedback = "固定音频部分失败（${failCount.get()} 条）：${it.message}"
                                        }
                                }
                            }
                        }.awaitAll()
                    }
                    // Results are merged by id into the original list, so order is kept and items
                    // that were not generated stay unchanged.
                    val mergedItems = module.items.map { existing -> updated[existing.id] ?: existing }
                    // This is saved once, even when every item failed.
                    onSaveModule(module.copy(items = mergedItems))
                    audioFeedback = "促单固定音频：成功 ${okCount.get()} 条" +
                        if (failCount.get() > 0) "，失败 ${failCount.get()} 条" else ""
                    audioFeedbackError = failCount.get() > 0
                    promoSetBusy = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !promoSetBusy && missingCount > 0,
        ) {
            Text(
                when {
                    promoSetBusy -> "正在生成…"
                    missingCount > 0 -> "生成待生成音频（$missingCount 条）"
                    else -> "生成待生成音频"
                },
            )
        }
    }
}
