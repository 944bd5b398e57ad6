/*
 * Shows the role "more" toggle's label, with a collapse caption when expanded and an ellipsis
 * glyph when collapsed.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.RoleMoreLabel(showRoleMore: MutableState<Boolean>) {
    Text(if (showRoleMore.value) "收起" else "⋯")
}
