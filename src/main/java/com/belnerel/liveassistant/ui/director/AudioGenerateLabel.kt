/*
 * Renders the one-line label for an item's voice-generation button, picking the text from the
 * shared generating-item id and the caller's ready flag.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

@Composable
internal fun RowScope.AudioGenerateLabel(
    item: DirectorTtsModuleItem,
    ready: Boolean,
    promoAudioGeneratingItemId: MutableState<String>,
) {
    Text(
        text = if (promoAudioGeneratingItemId.value == item.id) {
            "正在生成…"
        } else if (ready) {
            "重新生成语音"
        } else {
            "生成语音"
        },
        maxLines = 1,
    )
}
