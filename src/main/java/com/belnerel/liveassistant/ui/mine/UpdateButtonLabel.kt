/*
 * Gives the update-check button its text, showing a busy label while updateBusy is true.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun UpdateButtonLabel(updateBusy: MutableState<Boolean>) {
    Text(
        text = if (updateBusy.value) "检查中…"
        else "检查更新"
    )
}
