/*
 * Restores a speech pack in the store by its id, then posts a confirmation message into Compose
 * state for display.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.domain.model.SpeechPack

internal suspend fun restorePackAndNotify(
    packStore: SpeechPackStore,
    pack: SpeechPack,
    feedback: MutableState<String>
) {
    packStore.restorePack(pack.id)
    // Runs only after restorePack returns; if restoring throws, the previous feedback text stays.
    feedback.value = "“${pack.packName}”已恢复。可切换到该包使用。"
}
