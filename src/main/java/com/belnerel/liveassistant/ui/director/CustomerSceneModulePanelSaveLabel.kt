/*
 * Shows the save button's label on one line, switching to a saving label while promoAddSaving is
 * true.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.customerSceneModulePanelSaveLabel(
    promoAddSaving: MutableState<Boolean>
) {
    Text(if (promoAddSaving.value) "保存中…" else "保存", maxLines = 1)
}
