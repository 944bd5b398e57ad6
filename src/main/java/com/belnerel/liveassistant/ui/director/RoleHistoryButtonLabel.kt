/*
 * Renders the role-history toggle button's text from the shared showRoleHistory state and the
 * settings' role history.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings

/** 基础设置面板：角色历史按钮标签 —— 显示历史版本数量。 */
@Composable
internal fun RowScope.RoleHistoryButtonLabel(basicSettings: DirectorBasicSettings, showRoleHistory: MutableState<Boolean>) {
    // With three entries in roleHistory, the collapsed label reads 历史版本 3 条.
    Text(
        if (showRoleHistory.value) "收起历史版本"
        else "历史版本 ${basicSettings.roleHistory.size} 条"
    )
}
