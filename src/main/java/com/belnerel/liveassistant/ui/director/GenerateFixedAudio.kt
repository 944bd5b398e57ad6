/*
 * Generates audio for one fixed script entry through the generator, then either applies the
 * updated entry to the active pack or logs and reports the failure.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.SpeechPack

internal suspend fun generateFixedAudio(
    generator: StaticScriptEntryGenerationRepository,
    entry: ScriptEntry,
    activePack: SpeechPack,
    activeEntries: List<ScriptEntry>,
    context: Context,
    configId: String,
    feedback: MutableState<String>,
) {
    // Unlike the repair path, repairExistingAudio is not passed and no progress message is shown
    // first.
    generator.generate(entry)
        .onSuccess { updated ->
            val updatedEntries = activeEntries.map { if (it.entryId == updated.entryId) updated else it }
            // The entry with the matching entryId is replaced by the generated copy and all others
            // keep their order; if no id matches, the list is unchanged.
            applyActivePack(context, configId, feedback, activePack, updatedEntries)
            feedback.value = "音频已生成并保存到本机。"
        }
        .onFailure { error ->
            Log.e("ColdSpeechPack", "fixed audio generation failed", error)
            // Uses a generic failure text when the error carries no message.
            feedback.value = error.message ?: "生成失败"
        }
}
