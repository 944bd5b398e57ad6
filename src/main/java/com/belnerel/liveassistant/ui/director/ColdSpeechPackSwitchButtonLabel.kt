/*
 * Renders the switch button's text for one pack card, based on whether the pack is active and
 * whether its id is the one being switched to.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.domain.model.SpeechPack

/** 卡片按钮文案：当前使用 / 切换中… / 切换此包。 */
internal class ColdSpeechPackSwitchButtonLabel(
    private val isActive: Boolean,
    private val pack: SpeechPack,
    private val switchingPackId: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            when {
                // Checked first, so an active pack reads 当前使用 even while its id is held in
                // switchingPackId.
                isActive -> "当前使用"
                switchingPackId.value == pack.id -> "切换中…"
                else -> "切换此包"
            },
        )
    }
}
