/*
 * Renders an exit button that, on click, clears the exit-dialog flag and then calls onBack; no
 * draft state is touched on this path.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class ExitButton(private val onBack: () -> Unit, private val showExitDialog: androidx.compose.runtime.MutableState<Boolean>) {
@Composable
operator fun invoke() {
    TextButton(onClick = {
        showExitDialog.value = false
        onBack()
    }) { Text("直接退出") }
}
}
