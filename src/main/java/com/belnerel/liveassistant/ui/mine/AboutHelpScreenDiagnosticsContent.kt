/*
 * Renders a diagnostics block inside a column: three label-value rows built from the current
 * backend settings, a full-width button that hands control to onOpenSystemSettings, and a small
 * hint line. Settings are read through a State during composition, so the rows recompose whenever
 * the settings change.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.ui.design.BossSecondaryButton

internal class AboutHelpScreenDiagnosticsContent(
    private val onOpenSystemSettings: () -> Unit,
    private val diagSettings: State<BossBackendSettings>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // A blank or whitespace-only base URL shows a placeholder rather than an empty value.
        FormalInfoRow("后端地址", diagSettings.value.baseUrl.ifBlank { "未配置" })
        // Login status comes only from whether the token is blank, and the token itself is never
        // displayed.
        FormalInfoRow("登录状态", if (diagSettings.value.token.isBlank()) "未登录" else "已登录")
        FormalInfoRow("Android ID", maskValue(diagSettings.value.androidId))
        BossSecondaryButton(
            text = "设置后端连接",
            onClick = onOpenSystemSettings,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            text = "此处为售后/开发诊断信息；普通客户请勿修改后端地址。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
