/*
 * Generates missing audio for one speech pack and activates the pack only if any of its entries
 * can then be played. Pending entries are generated concurrently through generateAudioForEntries,
 * which shares one semaphore and one success counter across them. Afterwards the pack's entries
 * are read back from the store, and the feedback state is set on every exit path.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryContentType
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun generateAndActivatePack(
    packEntries: List<ScriptEntry>,
    pack: SpeechPack,
    entryStore: ScriptEntryStore,
    configId: String,
    packStore: SpeechPackStore,
    feedback: MutableState<String>,
    generator: StaticScriptEntryGenerationRepository,
    context: Context,
) {
    // Only TEXT_GENERATED_AUDIO entries that entryNeedsAudio reports as needing audio are
    // generated.
    val pending = packEntries.filter { it.contentType == ScriptEntryContentType.TEXT_GENERATED_AUDIO && entryNeedsAudio(it) }
    if (pending.isEmpty()) {
        feedback.value = "“${pack.packName}”没有待生成的音频条目。"
        return
    }

    // At most three entries are generated at the same time
    val semaphore = Semaphore(3)
    val succeededCount = AtomicInteger(0)
    // coroutineScope returns only after every child finishes, so the store read below happens
    // after all generation.
    coroutineScope { generateAudioForEntries(pending, semaphore, pack, generator, succeededCount) }

    // Entries are read back from the store rather than reused from packEntries, so that audio
    // written during generation is seen.
    val finalEntries = entryStore.entriesFor(configId, "cold_scene").filter { it.packId == pack.id }
    val totalCount = pending.size

    // The pack stays a draft unless at least one of its entries can be played
    if (!finalEntries.any(::isPlayableAudio)) {
        // Counts read as succeeded/total, so 1 success out of 3 pending shows 1/3.
        feedback.value = "“${pack.packName}”仍无可播放音频（${succeededCount}/${totalCount} 条成功），保留草稿，可再次重试。"
        return
    }

    val now = System.currentTimeMillis()
    val finalPack = pack.copy(lifecycle = SpeechPackLifecycle.ACTIVE, updatedAt = now)
    // The active pack is saved before applyActivePack receives it with the reread entries.
    packStore.savePack(finalPack)
    applyActivePack(context, configId, feedback, finalPack, finalEntries)
    feedback.value = "“${pack.packName}”音频已就绪（${succeededCount}/${totalCount} 条成功），已启用并切换。"
}
