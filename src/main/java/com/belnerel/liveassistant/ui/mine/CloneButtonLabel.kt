/*
 * Renders the clone button's text in a Row. cloneBusy is read during composition, so the label
 * switches to the in-progress text while a clone runs.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CloneButtonLabel(
    private val cloneBusy: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (cloneBusy.value) {
                "正在克隆…"
            } else {
                "选择录音文件"
            }
        )
    }
}
