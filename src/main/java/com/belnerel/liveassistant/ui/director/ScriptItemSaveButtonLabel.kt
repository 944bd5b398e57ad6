/*
 * Renders a one-line save button label whose text switches while the shared saving flag is true,
 * recomposing when that state changes.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ScriptItemSaveButtonLabel(promoEditSaving: MutableState<Boolean>) {
    Text(if (promoEditSaving.value) "保存中…" else "保存", maxLines = 1)
}
