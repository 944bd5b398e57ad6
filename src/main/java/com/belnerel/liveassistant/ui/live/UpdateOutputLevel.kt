/*
 * Toggles mute on the terminal, first saving the new state through the store and then applying it
 * to live playback.
 */
package com.belnerel.liveassistant.ui.live

import androidx.compose.runtime.State

import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.domain.model.SoftwareDirectorTerminal

// Toggles the terminal's mute state, keeping its current volume.
internal suspend fun updateOutputLevel(
    terminalStore: SoftwareDirectorTerminalStore,
    terminalState: State<SoftwareDirectorTerminal?>
) {
    // If no terminal is loaded, this throws before anything is saved.
    val terminal = terminalState.value!!
    val finalMuted = !terminal.muted
    val finalVolume = terminalState.value!!.volume
    // For example, unmuted at volume 70 saves (70, muted = true).
    terminalStore.updateOutput(
        volume = finalVolume,
        muted = finalMuted
    )
    // Volume is read again from terminalState after the suspending save, while muted uses the
    // value computed above.
    LiveAudioPlaybackCoordinator.setOutputLevel(
        volumePercent = terminalState.value!!.volume,
        muted = finalMuted
    )
}
