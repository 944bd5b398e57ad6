/*
 * Shows the unbind caption, or a progress caption while isBinding is true; the bind flow sets the
 * same flag.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.UnbindButtonLabel(isBinding: MutableState<Boolean>) {
  Text(if (isBinding.value) "解绑中…" else "解绑算力 Key")
}
