/*
 * Builds the fixed-audio section of the director screen and runs the batch generation behind its
 * button. Each enabled item that still needs fixed audio, from the cold-scene, closing-deal and
 * comment-keyword modules, becomes a pending entry. A click launches the suspend lambda from
 * rememberFixedAudioGenerationBlock. That lambda waits for generateAllFixedAudio to finish, merges
 * the results into the latest module list, saves each module through onSaveModule, and for
 * cold-scene items also marks the matching script entries READY. The edit dialog writes back
 * through the same onSaveModule and clears the audio path, which puts the item back into the
 * pending list.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleKeys
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * The fixed-audio confirm cards of the cold-scene, promo and keyword modules, with one button that
 * generates every pending item and an editor for one item's text.
 */
@Composable
internal fun FixedAudioGenerationBlock(
    configId: String,
    modules: List<DirectorTtsModuleConfig>,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on configId, so switching to another config resets feedback, the generating flag and
    // any open edit.
    val feedback = remember(configId) { mutableStateOf("") }
    val feedbackError = remember(configId) { mutableStateOf(false) }
    val generating = remember(configId) { mutableStateOf(false) }
    val editingModuleKey = remember(configId) { mutableStateOf("") }
    val editingItemId = remember(configId) { mutableStateOf("") }
    val editingText = remember(configId) { mutableStateOf("") }
    // A block's module is null when modules has no entry with that key, and the block then shows
    // zero items.
    val blocks = listOf(
        FixedAudioConfirmBlock("冷场话术", "生成后保存到本机，冷场时直接播放", modules.find { it.moduleKey == DirectorTtsModuleKeys.COLD_SCENE }, DirectorTtsModuleKeys.COLD_SCENE),
        FixedAudioConfirmBlock("促单话术", "生成后保存到本机，促单时直接播放", modules.find { it.moduleKey == DirectorTtsModuleKeys.CLOSING_DEAL }, DirectorTtsModuleKeys.CLOSING_DEAL),
        FixedAudioConfirmBlock("关键词回复", "命中关键词时直接播放", modules.find { it.moduleKey == DirectorTtsModuleKeys.COMMENT_KEYWORD }, DirectorTtsModuleKeys.COMMENT_KEYWORD),
    )
    // Pending entries are taken from this composition and captured by generateAll, so a run only
    // covers items pending when the button was drawn.
    val pendingEntries = blocks.flatMap { block ->
        block.module?.items.orEmpty().filter { it.enabled && it.needsFixedAudio }.map { FixedAudioConfirmEntry(it, block.moduleKey, it.displayText) }
    }
    val generateAll = rememberFixedAudioGenerationBlock(
        pendingEntries, fixedAudioRepo, configId, feedback, modules, onSaveModule, context, generating, feedbackError,
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { block ->
            val items = block.module?.items.orEmpty()
            // Disabled items are counted in neither missing nor ready.
            val missing = items.count { it.enabled && it.needsFixedAudio }
            val ready = items.count { it.enabled && !it.needsFixedAudio }
            Card(Modifier.fillMaxWidth()) {
                // FixedAudioConfirmColumnContent returns content that is invoked here with the
                // card's column scope as its receiver.
                FixedAudioConfirmColumnContent(block, items, ready, missing, editingModuleKey, editingItemId, editingText)(this)
            }
        }
        // The button is disabled while a run is active or when nothing is pending, which prevents
        // overlapping runs; generating is cleared only at the end of the generation lambda.
        Button(
            onClick = {
                generating.value = true
                feedbackError.value = false
                scope.launch(block = generateAll)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !generating.value && pendingEntries.isNotEmpty(),
        ) { GenerateFixedAudioButtonLabel(generating)(this) }
        // The feedback colour comes from feedbackError, which is set by a failed run or a failed
        // cold-scene save.
        if (feedback.value.isNotBlank()) {
            Text(feedback.value, color = if (feedbackError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
        }
    }
    // The dialog shows only while both the key and the item id match a current item, so close()
    // hides it by clearing them.
    val editModule = modules.find { it.moduleKey == editingModuleKey.value }
    val editItem = editModule?.items?.find { it.id == editingItemId.value }
    if (editModule != null && editItem != null) {
        val close = { editingModuleKey.value = ""; editingItemId.value = "" }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("编辑话术") },
            text = { OutlinedTextField(value = editingText.value, onValueChange = { editingText.value = it }, modifier = Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(onClick = {
                    val text = editingText.value.trim()
                    // New text makes the old audio stale, so the item goes back to pending.
                    val edited = when (editItem.mode) {
                        // Keyword items keep their spoken text in replyText and spliced items keep
                        // it in fixedText, so each mode clears its own audio field.
                        DirectorTtsItemMode.KEYWORD_AUDIO -> editItem.copy(replyText = text, audioPath = "")
                        DirectorTtsItemMode.DYNAMIC_SPLICE -> editItem.copy(fixedText = text, fixedAudioPath = "")
                        else -> editItem.copy(text = text, audioPath = "")
                    }
                    onSaveModule(editModule.copy(items = editModule.items.map { if (it.id == edited.id) edited else it }))
                    if (editModule.moduleKey == DirectorTtsModuleKeys.COLD_SCENE) {
                        // Cold-scene edits are also written to the script entry store; editItem is
                        // still the pre-edit item here.
                        scope.launch {
                            runCatching { saveEditedFixedAudioText(context, configId, editItem, editingText) }.onFailure {
                                // Cancellation is rethrown so the coroutine still cancels, and any
                                // other error is shown as feedback.
                                if (it is CancellationException) throw it
                                feedback.value = "冷场条目保存失败：${it.message ?: it.javaClass.simpleName}"
                                feedbackError.value = true
                            }
                        }
                    }
                    close()
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = close) { Text("取消") } },
        )
    }
}

/**
 * Returns a new lambda on each composition, and only the module list is read through
 * rememberUpdatedState. That way the merge after generation sees modules as they are then,
 * including edits made during the run, rather than as they were when the click happened.
 */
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
    val latestModules = rememberUpdatedState(modules)
    return {
        // The semaphore has three permits, and the atomic counters and concurrent map are shared
        // with generateAllFixedAudio. They are read only after its coroutineScope returns.
        val semaphore = Semaphore(3)
        val successCount = AtomicInteger(0)
        val failCount = AtomicInteger(0)
        val updatedItems = ConcurrentHashMap<String, DirectorTtsModuleItem>()
        // coroutineScope suspends until every child coroutine started inside it completes, so
        // saving never begins mid-generation.
        coroutineScope {
            generateAllFixedAudio(this, pendingEntries, semaphore, fixedAudioRepo, configId, updatedItems, successCount, feedback, failCount)
        }

        // 批量保存更新后的模块
        val entriesByModule = pendingEntries.groupBy { it.moduleKey }
        for ((moduleKey, pending) in entriesByModule) {
            // A module that no longer exists is skipped, and its results are dropped.
            val module = latestModules.value.find { it.moduleKey == moduleKey } ?: continue
            // Items with no new result, or whose text changed since generation began, keep their
            // current value, and item order stays the same.
            val updatedModuleItems = module.items.map { item ->
                updatedItems[item.id]?.takeIf { pending.any { p -> p.item.id == item.id && p.item.displayText == item.displayText } } ?: item
            }
            // For example, if item "a" was pending with text "hi" but was edited to "hey" during
            // the run, its result is rejected and the edited item is saved unchanged.
            val updatedModule = module.copy(items = updatedModuleItems)
            onSaveModule(updatedModule)

            // 同步脚本条目的 READY 状态（仅 cold_scene）
            if (moduleKey == "cold_scene") {
                // Any exception from the script store is caught here, and neither the counts nor
                // the feedback reflect it.
                runCatching {
                    val scriptStore = ScriptEntryStore(context.applicationContext)
                    val allEntries = scriptStore.entriesFor(configId, "cold_scene")
                    val toSave = pending.mapNotNull { pendingEntry ->
                        val entry = allEntries.find { it.entryId == pendingEntry.item.id }
                        // `in` compares the result with the merged items, so only a result that
                        // was actually applied marks its script entry READY.
                        val updatedItem = updatedItems[pendingEntry.item.id]?.takeIf { it in updatedModuleItems }
                        // Entries that are missing or already READY are skipped.
                        if (entry != null && updatedItem != null && entry.generationStatus != ScriptEntryGenerationStatus.READY) {
                            entry.copy(
                                localAudioPath = updatedItem.primaryAudioPath,
                                generationStatus = ScriptEntryGenerationStatus.READY,
                            )
                        } else null
                    }
                    // saveAll is called only when at least one entry changed.
                    if (toSave.isNotEmpty()) {
                        scriptStore.saveAll(toSave)
                    }
                }
            }
        }

        // Reset only after every module is saved, which re-enables the button.
        generating.value = false
        val success = successCount.get()
        val failed = failCount.get()
        // For example, 5 successes and 2 failures produce the success count followed by the
        // failure clause, while 0 failures omit the clause.
        feedback.value = "固定音频生成完成：成功 $success 条${if (failed > 0) "，失败 $failed 条" else ""}"
        // The message turns to the error colour when any entry failed.
        feedbackError.value = failed > 0
    }
}

// Up to three tries, 800 ms apart, with no wait after the last.
internal suspend fun generateWithRetry(
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    entry: FixedAudioConfirmEntry,
): Result<DirectorTtsModuleItem> =
    retryResult(attempts = 3, delayMs = 800L) { repository.generate(configId, entry.moduleKey, entry.item) }

/**
 * Wrapped in run so that return@run can leave early from inside the repeat lambda.
 */
private suspend fun retryResult(
    attempts: Int,
    delayMs: Long,
    block: suspend () -> Result<DirectorTtsModuleItem>,
) = run {
    // This placeholder failure is returned only when attempts is zero or less, because repeat then
    // never runs block.
    var last: Result<DirectorTtsModuleItem> = Result.failure(IllegalStateException("未执行"))
    repeat(attempts) { index ->
        last = block()
        // The first success is returned at once, and no further tries are made.
        if (last.isSuccess) {
            return@run last
        }
        // With attempts 3 the sequence is try, 800 ms, try, 800 ms, try, for at most 1600 ms of
        // waiting.
        if (index < attempts - 1) {
            delay(delayMs)
        }
    }
    // After all tries fail, the failure from the last try is returned.
    last
}
