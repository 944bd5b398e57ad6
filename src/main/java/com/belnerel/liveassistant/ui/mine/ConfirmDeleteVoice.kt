/*
 * Click handler that only records this voice as the pending delete target in cloneConfirmDelete,
 * replacing any earlier pending voice; it deletes nothing itself.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ClonedVoice

internal class ConfirmDeleteVoice(val voice: ClonedVoice, val cloneConfirmDelete: MutableState<ClonedVoice?>) : () -> Unit {
    override fun invoke() {
            cloneConfirmDelete.value = voice
        }
}
