/*
 * Regenerates audio for an existing fixed entry with the repair flag set, showing a progress
 * message first. On success it swaps the result into the active pack; on failure it logs the error
 * and reports it.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.SpeechPack

internal suspend fun repairFixedAudioQuality(
    generator: StaticScriptEntryGenerationRepository,
    entry: ScriptEntry,
    feedback: MutableState<String>,
    activePack: SpeechPack,
    activeEntries: List<ScriptEntry>,
    context: Context,
    configId: String,
) {
    // Shown before the suspending call, so it is visible while generation runs, until the success
    // or failure text replaces it.
    feedback.value = "正在重新生成（免费，不扣额度）…"
    generator.generate(entry, repairExistingAudio = true)
        .onSuccess { regenerated ->
            val updatedEntries = activeEntries.map {
                // Matching is by entryId, so the regenerated entry takes the old one's position in
                // the list.
                if (it.entryId == regenerated.entryId) regenerated else it
            }
            applyActivePack(context, configId, feedback, activePack, updatedEntries)
            feedback.value = "已重新生成并保存到本机，未扣除额度。"
        }
        .onFailure { error ->
            Log.e("ColdSpeechPack", "fixed audio quality repair failed", error)
            // Uses a generic failure text when the error carries no message.
            feedback.value = error.message ?: "重新生成失败"
        }
}
