/*
 * Renders the role-editor toggle button's text from shared state.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 编辑角色按钮标签 —— 显示当前编辑模式。*/
@Composable
internal fun RowScope.EditRoleButtonLabel(showRoleEditor: MutableState<Boolean>) {
    // Reading value here makes the label recompose whenever showRoleEditor flips.
    Text(if (showRoleEditor.value) "收起编辑" else "查看完整规则")
}
