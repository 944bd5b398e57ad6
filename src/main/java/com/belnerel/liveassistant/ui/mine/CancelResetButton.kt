/*
 * Renders the cancel button of the reset dialog; a click only sets the shared dialog flag to
 * false.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class CancelResetButton(private val showResetDialog: androidx.compose.runtime.MutableState<Boolean>) {
@Composable
operator fun invoke() {
    TextButton(onClick = { showResetDialog.value = false }) { Text("取消") }
}
}
