/*
 * Generates missing audio for a batch of script entries, then applies the pack and posts a
 * summary. Only text-generated-audio entries that still need audio are kept. Each one runs in its
 * own async task gated by a shared three-permit semaphore, and an atomic counter tallies
 * successes. The pack is applied only after every task has finished, using entries read back from
 * the store.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryContentType
import com.belnerel.liveassistant.domain.model.SpeechPack

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** 批量音频生成 + 生成完成后 apply 领域效果（与切换共用同一套副作用）。 */
internal class ColdSpeechPackGenerateAndApply(
    private val activeEntries: List<ScriptEntry>,
    private val entryStore: ScriptEntryStore,
    private val configId: String,
    private val pack: SpeechPack,
    private val generator: StaticScriptEntryGenerationRepository,
    private val context: Context,
    private val feedback: MutableState<String>,
) {
    suspend fun invoke() {
        // The denominator in the final message is this list's size, not the size of activeEntries.
        val entriesNeedingAudio =
            activeEntries
                .filter {
                    it.contentType == ScriptEntryContentType.TEXT_GENERATED_AUDIO &&
                        entryNeedsAudio(it)
                }

        // 最多 3 条并发生成。
        val semaphore = Semaphore(permits = 3)
        // Atomic because up to three tasks increment it concurrently.
        val succeeded = AtomicInteger(0)
        coroutineScope {
            entriesNeedingAudio.map { entry ->
                async {
                    semaphore.withPermit {
                        // The pack's voice, as the per-entry generator passes it; a blank one
                        // leaves the config's voice.
                        val result =
                            retryGenerate(
                                generator = generator,
                                entry = entry,
                                voice = pack.voiceId.takeIf { it.isNotBlank() },
                            )
                        if (result.isSuccess) succeeded.incrementAndGet()
                    }
                }
            }.awaitAll()
        }

        // Runs after awaitAll, so the pack entries are read fresh from the store once generation
        // is done instead of being taken from activeEntries.
        applyActivePack(
            context = context,
            configId = configId,
            feedback = feedback,
            pack = pack,
            packEntries =
                entryStore
                    .entriesFor(configId, "cold_scene")
                    .filter { it.packId == pack.id },
        )
        // For example, five entries needing audio with four successes gives 4/5. This assignment
        // replaces any message applyActivePack left in feedback.
        feedback.value = "已完成 ${succeeded.get()}/${entriesNeedingAudio.size} 条音频生成；失败项可单独重试。"
    }
}
