/*
 * Renders a one-line play mode button label that gains a selected prefix when the shared play mode
 * state equals this button's mode.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.model.DirectorTtsPlayMode

@Composable
private fun RowScope.PlayModeButtonLabel(
    mode: DirectorTtsPlayMode,
    label: String,
    playMode: MutableState<DirectorTtsPlayMode>,
) {
    Text(
        if (playMode.value == mode) "已选：$label" else label,
        maxLines = 1,
    )
}
