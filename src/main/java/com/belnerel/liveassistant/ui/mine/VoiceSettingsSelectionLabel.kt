/*
 * Shows a voice card's button text, choosing between two fixed labels from the selected flag.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 音色卡片内选择按钮文案：选中显示"当前选择"，未选中显示"选择"。 */
@Composable
internal fun RowScope.VoiceSettingsSelectionLabel(
    selected: Boolean,
) {
    Text(if (selected) "当前选择" else "选择")
}
