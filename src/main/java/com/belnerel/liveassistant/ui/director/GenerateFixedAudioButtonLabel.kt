/*
 * Supplies a button label that reads the shared generating flag, so changing that state recomposes
 * it and switches between the in-progress text and the generate-all text.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class GenerateFixedAudioButtonLabel(
    private val generating: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (generating.value) "正在生成…" else "一键生成固定音频")
    }
}
