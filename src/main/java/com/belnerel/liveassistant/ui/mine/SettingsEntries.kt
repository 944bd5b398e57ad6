/*
 * Stacks the settings entries in a column, and each entry only forwards a tap to its callback. The
 * compute-settings entry always shows. The danmaku-connector entry and its divider appear only
 * while collectUnlocked is true.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsEntries(
    onOpenByokSettings: () -> Unit,
    onOpenDanmakuConnector: () -> Unit,
    collectUnlocked: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SettingsEntryRow(
            "算力设置",
            "托管按额度扣费 / BYOK 年卡绑定自己的 API Key",
            onOpenByokSettings,
        )
        // Reading collectUnlocked.value here adds or removes the second entry on the next
        // recomposition. The divider sits inside the branch, so no stray divider is left when the
        // entry is hidden.
        if (collectUnlocked.value) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 14.dp),
                color = MaterialTheme.colorScheme.outline,
            )
            SettingsEntryRow(
                "弹幕接入",
                "对接直播弹幕数据源（HTTP 轮询 / 自有服务器）",
                onOpenDanmakuConnector,
            )
        }
    }
}
