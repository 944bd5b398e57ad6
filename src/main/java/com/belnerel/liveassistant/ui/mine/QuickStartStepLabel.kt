/*
 * Draws one centered, single-line label for a quick-start step, with a check mark prefix once the
 * step is completed. Because step.value is read during composition, every label recomposes
 * whenever the shared step state changes.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun QuickStartStepLabel(
    completed: Boolean,
    label: String,
    index: Int,
    step: MutableState<Int>,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (completed) "✓ $label" else label,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp),
            color = if (step.value == index) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}
