/*
 * Shows the bind button text, switching to the in-progress label while the shared binding flag is
 * true.
 */
package com.belnerel.liveassistant.ui.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 按钮文案 绑定中省略号 */
internal class BindCardButtonLabel(
    private val bindingCard: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // Reading the state during composition makes the label recompose whenever BindCardRoutine
        // flips the flag.
        Text(if (bindingCard.value) "绑定中…" else "绑定")
    }
}
