/*
 * Shows the role editor toggle's label, switching to a collapse caption while the editor is open
 * and showing an edit caption otherwise.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.RoleEditorToggleLabel(showRoleEditor: MutableState<Boolean>) {
    Text(if (showRoleEditor.value) "收起编辑" else "编辑")
}
