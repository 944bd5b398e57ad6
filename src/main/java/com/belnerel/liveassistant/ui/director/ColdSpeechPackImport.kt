/*
 * Turns pasted multi-line text into new cold_scene text entries of the given pack, generates fixed
 * audio for each new entry, reapplies the pack and reports counts. Lines are capped by count, kept
 * only if they contain CJK ideographs, and capped by running character total. New entries are
 * found by comparing entry ids taken before and after the import.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.effectiveScriptGenerationCharacterCount
import com.belnerel.liveassistant.domain.model.normalizeScriptGenerationText

internal suspend fun importColdSpeechPack(
    value: String,
    entryStore: ScriptEntryStore,
    configId: String,
    pack: SpeechPack,
    generator: StaticScriptEntryGenerationRepository,
    context: Context,
    feedback: MutableState<String>,
) {
    // Only the first COLD_SPEECH_PACK_MAX_LINES lines are read. Anything after them is dropped
    // before filtering and is counted in skipped.
    val allLines = value.lineSequence().toList()
    val source = allLines.take(COLD_SPEECH_PACK_MAX_LINES)
    val chineseLines = source.filter { line ->
        val normalized = normalizeScriptGenerationText(line)
        // A line survives only if its normalized form is non-blank and has at least one char in
        // U+4E00..U+9FFF, so a pure-Latin line is dropped.
        normalized.isNotBlank() && normalized.any { it in '\u4E00'..'\u9FFF' }
    }
    var totalCharacterCount = 0
    val selected = buildList {
        // Stop at the first line that pushes the total over the character limit.
        for (line in chineseLines) {
            // The count is added before the check, so the overflowing line is excluded and shorter
            // later lines are never tried, e.g. 19,990 + 30 = 20,020 ends the loop.
            totalCharacterCount += effectiveScriptGenerationCharacterCount(line)
            if (totalCharacterCount > COLD_SPEECH_PACK_MAX_CHARACTERS) {
                break
            }
            add(line)
        }
    }
    // This counts blank, filtered and truncated lines alike, e.g. 250 input lines with 180
    // selected gives 70.
    val skipped = allLines.size - selected.size
    val before = entryStore.entriesFor(configId, "cold_scene").map { it.entryId }.toSet()
    val imported = entryStore.importTextEntries(configId, "cold_scene", selected, pack.id)
    val pendingGeneration = entryStore.entriesFor(configId, "cold_scene")
        .filter { it.packId == pack.id && it.entryId !in before }
    // Entries are generated one after another; a failure only lowers the success count.
    val generated = pendingGeneration.count { generator.generate(it).isSuccess }
    // The pack is reapplied with all of its cold_scene entries, not only the new ones.
    applyActivePack(context, configId, feedback, pack, entryStore.entriesFor(configId, "cold_scene").filter { it.packId == pack.id })
    setHintState(
        feedback,
        buildString {
            append("已导入 ")
            append(imported)
            append(" 条，自动生成固定音频成功 ")
            append(generated)
            append(" 条")
            if (skipped > 0) append("；跳过 ").append(skipped).append(" 条（无汉字/超出 200 行或 2 万字上限）")
        },
    )
}

/**
 * The hint text repeats 200 and 20,000 literally, so changing these limits needs that message
 * changed too.
 */
internal const val COLD_SPEECH_PACK_MAX_LINES = 200
internal const val COLD_SPEECH_PACK_MAX_CHARACTERS = 20_000
