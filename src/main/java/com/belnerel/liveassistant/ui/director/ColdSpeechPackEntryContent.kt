/*
 * Renders one speech-pack entry as a card and wires its buttons to suspend helpers that preview,
 * regenerate, retry, edit or delete that entry. A single readiness flag, built from the stored
 * generation status and a local file check, decides the status line and its colour, whether
 * preview is enabled, and which generation button appears. Button work runs in coroutines on the
 * caller's scope. Regenerate and retry pass their Result to applyEntryResult, which puts the new
 * entry into the active list, applies the pack again and then sets the shared feedback text.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryContentType
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.ui.common.playAudioFile
import com.belnerel.liveassistant.ui.live.LiveAudioFileCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The index is zero-based and is shown plus one, so index 0 is labelled "1.". The feedback and
 * editingEntry states are only written by button handlers here, never read.
 */
@Composable
internal fun ColumnScope.ColdSpeechPackEntryContent(
    index: Int,
    entry: ScriptEntry,
    context: Context,
    scope: CoroutineScope,
    feedback: MutableState<String>,
    generator: StaticScriptEntryGenerationRepository,
    configId: String,
    activePack: SpeechPack,
    activeEntries: List<ScriptEntry>,
    editingEntry: MutableState<ScriptEntry?>,
    entryStore: ScriptEntryStore,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val entryText = entry.textContent
        // A blank text content, including whitespace only, is replaced by a fixed placeholder, so
        // the number prefix is never followed by nothing.
        Text(
            text = "${index + 1}. ${entryText.ifBlank { "未填写文字说明" }}",
            fontWeight = FontWeight.Medium,
        )
        // Both checks must pass. A READY entry whose local file is missing or unusable counts as
        // not ready, so it gets the error line, a disabled preview and, if text-generated, the
        // retry button.
        val ready =
            entry.generationStatus == ScriptEntryGenerationStatus.READY &&
                LiveAudioFileCache.isReadyLocalAudioFile(entry.localAudioPath)
        // When not ready, the line starts with the entry's own status text and ends with a fixed
        // note.
        Text(
            text =
                if (ready) {
                    "本地固定音频已就绪"
                } else {
                    "${entry.generationStatusText()}：不会进入冷场播放器"
                },
            color = if (ready) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Preview is enabled only when ready, so it never receives a path that failed the
            // local file check. Its trailing lambda is empty.
            TextButton(
                onClick = {
                    playAudioFile(
                        context,
                        entry.localAudioPath,
                    ) {}
                },
                enabled = ready,
            ) { Text("试听") }
            // This condition and the one below differ only in ready, so a text-generated entry
            // shows exactly one of regenerate or retry, and other content types show neither.
            if (entry.contentType == ScriptEntryContentType.TEXT_GENERATED_AUDIO && ready) {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The handler captures the entry and the lists from the composition in
                            // which it was clicked.
                            regenerateEntry(
                                generator = generator,
                                entry = entry,
                                feedback = feedback,
                                activePack = activePack,
                                activeEntries = activeEntries,
                                context = context,
                                configId = configId,
                            )
                        }
                    },
                ) { Text("重新生成") }
            }
            if (entry.contentType == ScriptEntryContentType.TEXT_GENERATED_AUDIO && !ready) {
                TextButton(
                    onClick = {
                        scope.launch {
                            retryEntryGeneration(
                                generator = generator,
                                entry = entry,
                                activePack = activePack,
                                activeEntries = activeEntries,
                                context = context,
                                configId = configId,
                                feedback = feedback,
                            )
                        }
                    },
                ) { Text("重试") }
            }
            // Setting editingEntry is the whole action; nothing is saved here.
            TextButton(
                onClick = {
                    editingEntry.value = entry
                },
            ) { Text("编辑") }
            // Delete is not gated on readiness or content type, so every entry offers it.
            TextButton(
                onClick = {
                    scope.launch {
                        deleteEntryAudio(
                            entry = entry,
                            entryStore = entryStore,
                            activePack = activePack,
                            activeEntries = activeEntries,
                            context = context,
                            configId = configId,
                            feedback = feedback,
                        )
                    }
                },
            ) { Text("删除") }
        }
    }
}

/** 重新生成一条已就绪的音频：不复用后端已有的音频，按包的音色生成新音频。 */
internal suspend fun regenerateEntry(
    generator: StaticScriptEntryGenerationRepository,
    entry: ScriptEntry,
    feedback: MutableState<String>,
    activePack: SpeechPack,
    activeEntries: List<ScriptEntry>,
    context: Context,
    configId: String,
) {
    // A blank voiceId becomes null, so "" passes null while "v1" passes "v1". repairExistingAudio
    // is true on this path.
    val result = generator.generate(entry, repairExistingAudio = true, voiceOverride = activePack.voiceId.takeIf { it.isNotBlank() })
    applyEntryResult(result, activePack, activeEntries, context, configId, feedback)
}

/** 重试一条未就绪条目的音频生成（最多 3 次）。 */
internal suspend fun retryEntryGeneration(
    generator: StaticScriptEntryGenerationRepository,
    entry: ScriptEntry,
    activePack: SpeechPack,
    activeEntries: List<ScriptEntry>,
    context: Context,
    configId: String,
    feedback: MutableState<String>,
) {
    // Uses the same blank-to-null voice rule as regenerateEntry.
    val result = retryGenerate(generator, entry, activePack.voiceId.takeIf { it.isNotBlank() })
    applyEntryResult(result, activePack, activeEntries, context, configId, feedback)
}

// A generated entry replaces its old copy and the pack is applied again; the message comes last.
private suspend fun applyEntryResult(
    result: Result<ScriptEntry>,
    activePack: SpeechPack,
    activeEntries: List<ScriptEntry>,
    context: Context,
    configId: String,
    feedback: MutableState<String>,
) {
    // Only a successful result applies the pack again. The map keeps list order and swaps in each
    // element whose entryId matches, so [a, b, c] with a saved b' gives [a, b', c], and a list
    // with no match is passed on unchanged.
    result.getOrNull()?.let { saved ->
        applyActivePack(context, configId, feedback, activePack, activeEntries.map { if (it.entryId == saved.entryId) saved else it })
    }
    // This runs after applyActivePack returns, so any text it put in feedback is overwritten. A
    // failure with no exception message falls back to a fixed hint. Retry and regenerate both show
    // the same success text.
    feedback.value = if (result.isSuccess) {
        "固定音频已重新生成。"
    } else {
        "音频生成失败：${result.exceptionOrNull()?.message ?: "可稍后重试"}"
    }
}
