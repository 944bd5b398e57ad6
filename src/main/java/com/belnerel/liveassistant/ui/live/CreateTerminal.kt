/*
 * Creates a terminal from the name's current value, suspending until terminalStore.create returns.
 */
package com.belnerel.liveassistant.ui.live

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore

internal suspend fun createTerminal(
    terminalStore: SoftwareDirectorTerminalStore,
    terminalName: MutableState<String>,
) {
    terminalStore.create(terminalName.value)
}
