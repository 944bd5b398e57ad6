/*
 * Click handler that starts renaming one voice by setting it as the rename target.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ClonedVoice

internal class StartRenameVoice(val voice: ClonedVoice, val renameTarget: MutableState<ClonedVoice?>, val renameInput: MutableState<String>) : () -> Unit {
    override fun invoke() {
            // The input is filled with the target's current name at the same moment, so it never
            // shows a name left over from an earlier target.
            renameTarget.value = voice
            renameInput.value = voice.displayName
        }
}
