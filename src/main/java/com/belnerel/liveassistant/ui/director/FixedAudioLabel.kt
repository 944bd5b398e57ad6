/*
 * Labels the fixed-audio button for a TTS item on one line, based solely on the item's own flag.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

@Composable
internal fun RowScope.FixedAudioLabel(item: DirectorTtsModuleItem) {
    Text(
        text = if (item.needsFixedAudio) {
            "生成语音"
        } else {
            "重新生成语音"
        },
        maxLines = 1,
    )
}
