/*
 * Commits a pending volume by saving it with the terminal's current mute flag, then applying the
 * same level to live playback.
 */
package com.belnerel.liveassistant.ui.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.domain.model.SoftwareDirectorTerminal

internal suspend fun applyOutputVolume(
    terminalStore: SoftwareDirectorTerminalStore,
    pendingVolumeState: MutableState<Float>,
    terminalState: State<SoftwareDirectorTerminal?>
) {
    // toInt truncates, so 72.9 becomes 72; the !! throws if no terminal is loaded, before anything
    // is written.
    terminalStore.updateOutput(
        volume = pendingVolumeState.value.toInt(),
        muted = terminalState.value!!.muted
    )
    LiveAudioPlaybackCoordinator.setOutputLevel(
        volumePercent = pendingVolumeState.value.toInt(),
        muted = terminalState.value!!.muted
    )
}
