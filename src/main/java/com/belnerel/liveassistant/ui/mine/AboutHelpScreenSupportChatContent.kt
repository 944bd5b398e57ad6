/*
 * Renders the support-chat section: a short prompt line, then a full-width button whose click goes
 * straight to onOpenSupportChat, so the caller decides how the chat opens.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.belnerel.liveassistant.ui.design.BossSecondaryButton

internal class AboutHelpScreenSupportChatContent(
    private val onOpenSupportChat: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            text = "遇到问题随时咨询，客服会尽快回复您。",
            style = MaterialTheme.typography.bodyMedium,
        )
        BossSecondaryButton(
            text = "打开在线客服",
            onClick = onOpenSupportChat,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
