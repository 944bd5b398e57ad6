package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Button label for a live type option; marks the option that is currently selected. */
internal class ManualDirectorCreateSheetTypeLabel(
    private val type: String,
    private val selectedLiveType: MutableState<String>
) {
    @Composable
    fun RowScope.Label() {
        // Reading the shared state here recomposes every label when the selection changes. Only
        // exact string matches get the prefix, and one line stops wrapping.
        Text(manualDirectorTypeLabel(type, selectedLiveType.value), fontSize = 14.sp, maxLines = 1)
    }
}
