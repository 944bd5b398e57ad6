package com.belnerel.liveassistant

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 直播助手页：选用快速开始生成的方案并开播。 */
@Composable
internal fun QuickStartLiveScreen(
    onBeforeStartSession: () -> Unit,
) {
    Column {
        Text("直播助手")
    }
}
