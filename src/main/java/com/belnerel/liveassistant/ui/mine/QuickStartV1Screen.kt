package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** 快速开始向导：场景 → 直播间 → AI 话术 → 声音 → 音频补齐 → 保存方案。 */
@Composable
fun QuickStartV1Screen(
    onBack: () -> Unit,
    onGoDirectorConfig: (String) -> Unit,
) {
    Column {
        TextButton(onClick = onBack) { Text("返回") }
        Text("快速开始")
    }
}
