/*
 * Chooses the bind button's caption from the binding and suspended flags.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.BindButtonLabel(isBinding: MutableState<Boolean>, byokSuspended: MutableState<Boolean>) {
  Text(
    when {
      // Binding wins over suspended when both flags are true.
      isBinding.value -> "绑定中…"
      byokSuspended.value -> "重新绑定并恢复"
      else -> "绑定我的算力 Key"
    },
  )
}
