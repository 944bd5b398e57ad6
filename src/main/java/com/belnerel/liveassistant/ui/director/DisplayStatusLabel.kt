/*
 * Shows a small padded status text whose colour signals whether the display status is ready.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DisplayStatusLabel(
    displayStatus: String,
    displayStatusReady: Boolean,
) {
    Text(
        text = displayStatus,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = if (displayStatusReady) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}
