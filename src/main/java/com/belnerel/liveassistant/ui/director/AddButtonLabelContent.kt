/*
 * Renders an add button's label as one line of text prefixed with a plus sign.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.AddButtonLabelContent(addButtonLabel: String) {
    Text("+ $addButtonLabel", maxLines = 1)
}
