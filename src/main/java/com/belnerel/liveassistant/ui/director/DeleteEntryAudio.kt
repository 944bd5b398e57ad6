/*
 * Deletes a script entry's local audio file and stored record, then reapplies the active pack
 * without that entry and reports success through the feedback state.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.SpeechPack
import java.io.File

internal suspend fun deleteEntryAudio(
    entry: ScriptEntry,
    entryStore: ScriptEntryStore,
    activePack: SpeechPack,
    activeEntries: List<ScriptEntry>,
    context: Context,
    configId: String,
    feedback: MutableState<String>,
) {
    // A blank path skips file deletion; the result of File.delete is ignored, so a missing file
    // does not stop the record removal.
    entry.localAudioPath
        .takeIf { it.isNotBlank() }
        ?.let { File(it).delete() }
    entryStore.delete(entry.entryId)
    val remaining = activeEntries.filter { it.entryId != entry.entryId }
    applyActivePack(context, configId, feedback, activePack, remaining)
    // Set after applyActivePack, so this message replaces any text that call left in feedback.
    feedback.value = "已删除话术与对应本地音频。"
}
