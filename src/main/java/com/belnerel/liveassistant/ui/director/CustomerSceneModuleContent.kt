/*
 * Shows how many module items still need fixed audio and offers a button that generates it. A tap
 * runs the generation through a helper, passing a three-permit semaphore, a concurrent map and
 * success and failure counters. It then saves the module with the updated items merged in and
 * shows the final counts. `retryGenerate` wraps one repository call with bounded retries.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

@Composable
fun ColumnScope.CustomerSceneModuleContent(
    allItems: List<DirectorTtsModuleItem>,
    scope: CoroutineScope,
    promoSetBusy: MutableState<Boolean>,
    audioFeedbackError: MutableState<Boolean>,
    audioFeedback: MutableState<String>,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    configId: String,
    module: DirectorTtsModuleConfig,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
) {
    // This count is recomputed on each recomposition and feeds the hint text, the button label and
    // the enabled check.
    val pendingFixed = allItems.count { it.needsFixedAudio }
    Text(
        "姓名变量会在直播时朗读；其余固定内容生成后仅保存到本机。当前待生成 $pendingFixed 条。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Button(
        onClick = {
            scope.launch {
                // Setting busy first disables the button, because `enabled` requires
                // `!promoSetBusy`, so a second tap cannot start an overlapping run.
                promoSetBusy.value = true
                audioFeedbackError.value = false
                audioFeedback.value = "正在生成 $pendingFixed 条本地固定音频…"
                val targets = allItems.filter { it.needsFixedAudio }
                val semaphore = Semaphore(permits = 3)
                // This map is keyed by item id and may be written from several coroutines, hence
                // the concurrent type.
                val updatedMap = ConcurrentHashMap<String, DirectorTtsModuleItem>()
                val ok = AtomicInteger(0)
                val fail = AtomicInteger(0)
                // `coroutineScope` resumes only after every child launched inside it finishes, so
                // the map and counters are final before saving.
                coroutineScope {
                    generateAllFixedModuleItems(targets, semaphore, fixedAudioRepo, configId, module, updatedMap, ok, audioFeedback, fail)
                }
                // Items missing from the map keep their old value; for example, with five items
                // where two were regenerated, two are replaced and three are kept as they were.
                val persisted = module.copy(
                    items = module.items.map { item ->
                        updatedMap[item.id] ?: item
                    },
                )
                onSaveModule(persisted)
                val okN = ok.get()
                val failN = fail.get()
                audioFeedback.value = buildString {
                    append("固定音频：成功 $okN 条")
                    if (failN > 0) append("，失败 $failN 条")
                }
                // The error flag is true only when at least one item failed.
                audioFeedbackError.value = failN > 0
                promoSetBusy.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = pendingFixed > 0 && !promoSetBusy.value,
    ) {
        Text(
            when {
                // The busy label takes precedence over the pending count.
                promoSetBusy.value -> "正在生成…"
                pendingFixed > 0 -> "生成待生成音频（$pendingFixed 条）"
                else -> "生成待生成音频"
            },
        )
    }
}

// Tries the generation up to three times, pausing between failed attempts.
internal suspend fun retryGenerate(
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    config: DirectorTtsModuleConfig,
    item: DirectorTtsModuleItem,
): Result<DirectorTtsModuleItem> {
    val maxAttempts = 3
    var attempt = 1
    // This placeholder is returned only if the loop never runs, which cannot happen while
    // `maxAttempts` is 3.
    var lastFailure: Result<DirectorTtsModuleItem> = Result.failure(IllegalStateException("未执行"))
    while (attempt <= maxAttempts) {
        val result = repository.generate(
            configId,
            config.moduleKey,
            item,
        )
        if (result.isSuccess) return result
        lastFailure = result
        // There is no pause after the last attempt, so three failures wait 2 × 800 ms = 1.6 s in
        // total.
        if (attempt < maxAttempts) {
            delay(800)
        }
        attempt++
    }
    return lastFailure
}
