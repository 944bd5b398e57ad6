package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Button label for a platform option; marks the option that is currently selected. */
internal class ManualDirectorCreateSheetPlatformLabel(
    private val platform: String,
    private val selectedPlatform: MutableState<String>
) {
    @Composable
    fun RowScope.Label() {
        // Reading the state here recomposes each label when it changes. Only the exact matching
        // option shows the prefix, kept on one line.
        Text(
            manualDirectorPlatformLabel(platform, selectedPlatform.value),
            maxLines = 1
        )
    }
}
