/*
 * Describes the current terminal. When none is held, it shows a prompt to add one. Otherwise it
 * shows three rows: the terminal's name and two fixed statements about entitlement and audio
 * storage.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.belnerel.liveassistant.domain.model.SoftwareDirectorTerminal

internal class AccountEntitlementTerminalContent(
    private val terminal: State<SoftwareDirectorTerminal?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Copied to a local so the null check smart-casts and both branches use one snapshot of
        // the state.
        val current = terminal.value
        if (current == null) {
            Text(text = "还没有添加本机导播终端。请到控制台添加当前直播手机。", style = MaterialTheme.typography.bodyMedium)
        } else {
            // A blank display name falls back to a generic label.
            FormalInfoRow(current.displayName.ifBlank { "本机导播终端" }, "当前安装 APP 的安卓直播手机")
            FormalInfoRow("权益规则", "按话术与语音额度管理，不按每日直播时长限制")
            FormalInfoRow("音频保存", "固定话术音频只保存到本机")
        }
    }
}
