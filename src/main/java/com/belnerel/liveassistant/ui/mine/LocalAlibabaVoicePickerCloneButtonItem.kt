/*
 * A full-width outlined button in a lazy list item that toggles whether the clone panel is open,
 * with its label built from the panel state and clone quota.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Clone-panel toggle inside the alibaba picker list. */
@Composable
internal fun LazyItemScope.LocalAlibabaVoicePickerCloneButtonItem(
    cloneBusy: MutableState<Boolean>,
    clonePanelOpen: MutableState<Boolean>,
    cloneQuota: MutableState<CloneQuota?>,
) {
    // Disabled while cloneBusy is true, so the panel cannot be toggled during a clone.
    OutlinedButton(
        onClick = { clonePanelOpen.value = !clonePanelOpen.value },
        modifier = Modifier.fillMaxWidth(),
        enabled = !cloneBusy.value,
    ) {
        LocalAlibabaVoicePickerCloneButtonContent(clonePanelOpen, cloneQuota)
    }
}
