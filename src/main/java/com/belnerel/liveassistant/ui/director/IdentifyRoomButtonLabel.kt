/*
 * Renders the identify-live-room button's text from the shared isResolving flag.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "识别直播间" 按钮标签 —— 识别进行中时显示 "识别中"。*/
@Composable
internal fun RowScope.IdentifyRoomButtonLabel(isResolving: MutableState<Boolean>) {
    // Reading value makes the label recompose when resolving starts or ends.
    Text(if (isResolving.value) "识别中" else "识别直播间")
}
