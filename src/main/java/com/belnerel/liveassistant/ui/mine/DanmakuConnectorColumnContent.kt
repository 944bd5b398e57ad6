/*
 * Renders the inside of a card for testing direct Douyin room collection: a numeric room-ID field,
 * start and stop buttons, a status line and a short event list. All state lives in MutableState
 * holders passed in by the caller. This class reads them for display and hands them to
 * startDirectTest and stopDirectTest, whose writes then drive recomposition. directRunning gates
 * the buttons so that at most one of them is enabled at any moment.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.collector.douyin.DouyinRoomCollector
import kotlinx.coroutines.CoroutineScope

/**
 * 直采连通测试卡片的内容（Card 内部的 Column）。
 */
internal class DanmakuConnectorColumnContent(
    private val directRoomText: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val directRunning: MutableState<Boolean>,
    private val directStatus: MutableState<String>,
    private val directEvents: MutableState<List<String>>,
    private val directCollector: MutableState<DouyinRoomCollector?>,
) {
    /**
     * Declared as the invoke operator so the caller can use an instance like a composable function
     * inside the card.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
                // Inner column with 12dp padding and 8dp gaps between the title, help text, input,
                // buttons and results.
                Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            androidx.compose.material3.Text(
                "直采连通测试（手机直采抖音·实验）",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            androidx.compose.material3.Text(
                "输入直播间 ID（live.douyin.com/ 后面的数字，正在直播的那个），点开始后 App 会解析房间号→向后端取 WS 签名→直接连抖音弹幕通道，实时显示收到的事件。用于验证手机直采链路。",
                style = MaterialTheme.typography.bodySmall
            )
            // Input is reduced to digits and capped at 24 characters on every change, so pasting
            // "live.douyin.com/123abc45" stores "12345".
            androidx.compose.material3.OutlinedTextField(
                value = directRoomText.value,
                onValueChange = { directRoomText.value = it.filter { c -> c.isDigit() }.take(24) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { androidx.compose.material3.Text("直播间 ID（纯数字）") },
                placeholder = { androidx.compose.material3.Text("例如 1234567890") }
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Start is enabled only while no test is running and the ID is non-empty. Because
                // the field holds only digits, any entered number qualifies. All state holders are
                // passed so the start routine can update status, events and the collector.
                Button(
                    onClick = {
                        startDirectTest(
                            coroutineScope,
                            directRoomText,
                            directStatus,
                            directRunning,
                            directEvents,
                            context,
                            directCollector
                        )
                    },
                    enabled = !directRunning.value && directRoomText.value.trim().isNotBlank(),
                    modifier = Modifier.weight(1f)
                ) { androidx.compose.material3.Text("开始采集") }
                // Stop is enabled only while a test is running and hands over the collector holder
                // so the routine can shut down the active collector.
                OutlinedButton(
                    onClick = {
                        stopDirectTest(directRunning, directCollector, directStatus)
                    },
                    enabled = directRunning.value,
                    modifier = Modifier.weight(1f)
                ) { androidx.compose.material3.Text("停止采集") }
            }
            // A blank status hides the line entirely.
            val statusText = directStatus.value
            if (statusText.isNotBlank()) {
                androidx.compose.material3.Text(
                    statusText,
                    style = MaterialTheme.typography.bodySmall,
                    color = when {
                        // Colour is chosen by prefix: "✅…" or "收到…" use the primary colour, "❌…"
                        // uses the error colour, and anything else uses the muted variant.
                        statusText.startsWith("✅") || statusText.startsWith("收到") -> MaterialTheme.colorScheme.primary
                        statusText.startsWith("❌") -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
            // The header counts every event, but only the newest few are listed, which keeps the
            // card short.
            val events = directEvents.value
            if (events.isNotEmpty()) {
                androidx.compose.material3.Text(
                    "收到事件 ${events.size} 条：",
                    style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold
                )
                // With 20 events, the header reads 20 while only events 13 through 20 are shown,
                // oldest first.
                events.takeLast(8).forEach { line ->
                    androidx.compose.material3.Text(
                        line,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }

}
