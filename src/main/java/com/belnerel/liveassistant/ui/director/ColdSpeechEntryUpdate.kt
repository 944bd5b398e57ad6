/*
 * Applies edited text to one script entry, saves it, then either keeps its user-supplied audio or
 * regenerates audio, and finally reapplies the active pack and writes a hint into feedback.
 * Audio-file entries keep their URL, path and READY status. All other types lose their audio
 * references and drop back to DRAFT before generation runs.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryContentType
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.effectiveScriptGenerationCharacterCount
import com.belnerel.liveassistant.domain.model.normalizeScriptGenerationText
import java.io.File
import java.util.UUID

internal suspend fun updateColdSpeechEntry(
    entry: ScriptEntry,
    value: String,
    entryStore: ScriptEntryStore,
    activePack: SpeechPack?,
    activeEntries: List<ScriptEntry>,
    generator: StaticScriptEntryGenerationRepository,
    context: Context,
    configId: String,
    feedback: MutableState<String>,
) {
    if (entry.contentType == ScriptEntryContentType.TEXT_GENERATED_AUDIO) {
        // The old generated clip no longer matches the new text, so its file is removed. A blank
        // path skips the delete.
        entry.localAudioPath.takeIf { it.isNotBlank() }?.let { File(it).delete() }
    }
    val updated = entry.copy(
        textContent = normalizeScriptGenerationText(value),
        generatedCharacterCount = effectiveScriptGenerationCharacterCount(value),
        generationRequestId = UUID.randomUUID().toString(),
        remoteAudioUrl = if (entry.contentType == ScriptEntryContentType.AUDIO_FILE) entry.remoteAudioUrl else "",
        localAudioPath = if (entry.contentType == ScriptEntryContentType.AUDIO_FILE) entry.localAudioPath else "",
        generationStatus = if (entry.contentType == ScriptEntryContentType.AUDIO_FILE) {
            // Only the caption text changes here; the user-supplied audio stays valid, so the
            // entry remains playable.
            ScriptEntryGenerationStatus.READY
        } else {
            ScriptEntryGenerationStatus.DRAFT
        },
    )
    // The entry is saved before generation, so the text edit persists even if generation later
    // fails.
    entryStore.save(updated)
    if (entry.contentType == ScriptEntryContentType.AUDIO_FILE) {
        // With no active pack, the change is stored but nothing is reapplied or announced.
        val pack = activePack ?: return
        // This swaps in the updated entry by entryId and leaves the other entries and their order
        // unchanged.
        val nextEntries = activeEntries.map { if (it.entryId == updated.entryId) updated else it }
        applyActivePack(context, configId, feedback, pack, nextEntries)
        setHintState(feedback, "已更新音频说明文字。")
        return
    }

    // Generation runs even without an active pack; its result is then only kept by whatever the
    // generator itself persists.
    val result = generator.generate(updated)
    val pack = activePack ?: return
    // On failure, the saved DRAFT copy is applied in place of a generated entry.
    val saved = result.getOrDefault(updated)
    applyActivePack(context, configId, feedback, pack, activeEntries.map { if (it.entryId == saved.entryId) saved else it })
    if (result.isSuccess) {
        setHintState(feedback, "文字已更新，固定音频已重新生成。")
    } else {
        setHintState(feedback, "文字已更新，但音频生成失败：${result.exceptionOrNull()?.message ?: "可稍后重试"}")
    }
}
