/*
 * Supplies the text of the button that toggles the clone-voice panel. It reads two shared states,
 * so the label recomposes whenever the panel opens or closes, or when the remaining quota changes.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CloneNewVoiceLabel(val clonePanelOpen: MutableState<Boolean>, val cloneQuota: MutableState<CloneQuota>) : @Composable
            (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // An open panel shows a collapse prompt. A closed one shows an add-clone prompt with
        // cloneQuota's remaining count in it, so a remaining value of 3 puts 3 into the text.
        Text(
            text = if (clonePanelOpen.value) {
                "收起克隆新音色"
            } else {
                "＋ 克隆新音色（本账号剩余 ${cloneQuota.value.remaining} 次）"
            },
        )
    }
}
