/*
 * Shows the mute button label, reading the terminal's muted flag to choose between the mute and
 * unmute text.
 */
package com.belnerel.liveassistant.ui.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.belnerel.liveassistant.domain.model.SoftwareDirectorTerminal

internal class MuteButtonLabel(
    private val terminalState: State<SoftwareDirectorTerminal?>
) {
    @Composable
    fun RowScope.invoke() {
        // The !! throws if the terminal state is null, so this label may only render once a
        // terminal is set.
        val terminal = terminalState.value!!
        Text(if (terminal.muted) "取消静音" else "静音")
    }
}
