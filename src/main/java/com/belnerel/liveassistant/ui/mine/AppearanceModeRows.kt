/*
 * Draws one tappable row for each appearance mode and marks the row matching currentMode with the
 * primary colour, semibold text and a check mark. Tapping a row does not change currentMode
 * itself. It launches a coroutine on the given scope that saves the mode through the store, so the
 * highlight moves only after currentMode is updated from that store.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.AppAppearanceMode
import com.belnerel.liveassistant.data.local.AppAppearanceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AppearanceModeRows(
    modes: Array<AppAppearanceMode>,
    scope: CoroutineScope,
    store: AppAppearanceStore,
    currentMode: State<AppAppearanceMode>,
) {
    // Dividers go only between rows. With three modes, indices 0 and 1 get one, and index 2
    // (lastIndex) does not. An empty array draws nothing.
    modes.forEachIndexed { index, mode ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { scope.launch { store.saveAppearanceMode(mode) } }
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                mode.label,
                style = MaterialTheme.typography.bodyLarge,
                color = if (currentMode.value == mode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (currentMode.value == mode) FontWeight.SemiBold else FontWeight.Normal,
            )
            // The selected row is found by equality with currentMode.value. Reading the State here
            // makes these rows recompose whenever it changes.
            if (currentMode.value == mode) {
                Text("✓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            }
        }
        if (index < modes.lastIndex) HorizontalDivider(color = MaterialTheme.colorScheme.outline)
    }
}
