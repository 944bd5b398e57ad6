/*
 * Fills the send button's row with a 16 dp spinner while sending is true, otherwise with the
 * button's label text.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SupportSendButtonContent(sending: MutableState<Boolean>) {
    // Reading sending.value here makes the content recompose when the flag changes.
    if (sending.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text("\u53d1\u9001")
    }
}
