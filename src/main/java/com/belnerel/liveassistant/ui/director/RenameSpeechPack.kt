/*
 * Renames a pack by saving a copy with a new name and timestamp. If the renamed pack is the active
 * one, it is re-applied with its current entries so the active state carries the new name.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.SpeechPack

internal suspend fun renameSpeechPack(
    target: SpeechPack,
    value: String,
    packStore: SpeechPackStore,
    activePack: SpeechPack?,
    activeEntries: List<ScriptEntry>,
    context: Context,
    configId: String,
    feedback: MutableState<String>
) {
    val pack = target.copy(packName = value, updatedAt = System.currentTimeMillis())
    packStore.savePack(pack)
    if (target.id == activePack?.id) {
        applyActivePack(context, configId, feedback, pack, activeEntries)
    }
    feedback.value = "话术包已改名。"
}
