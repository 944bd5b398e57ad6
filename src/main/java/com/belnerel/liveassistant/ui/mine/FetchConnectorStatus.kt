/*
 * Performs one connector fetch and records the outcome. The fetching flag is cleared as soon as
 * fetchOnce returns. The status text then becomes a success line with the parsed comment count or
 * a failure line with the client's message, and that text is saved into the settings record.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.data.remote.LiveCommentConnectorClient
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import com.belnerel.liveassistant.domain.live.LiveCommentEventParser

suspend fun fetchConnectorStatus(
    client: LiveCommentConnectorClient,
    settings: LiveCommentConnectorSettings,
    store: LiveCommentConnectorSettingsStore,
    isFetchingState: MutableState<Boolean>,
    statusTextState: MutableState<String>,
) {
    val result = client.fetchOnce(settings)
    isFetchingState.value = false
    statusTextState.value =
        if (result.success) {
            // The parsed list is used only for its size in the message.
            val comments = LiveCommentEventParser.parseServerPayload(
                result.payload,
                "standalone_danmaku",
                settings.platform,
                settings.liveRoomId,
                settings.maxBatchSize
            )
            "拉取成功：解析到 ${comments.size} 条弹幕"
        } else {
            "拉取失败：${result.message}"
        }
    // Persist the settings together with the latest status text
    val updated = settings.copy(lastStatusText = statusTextState.value)
    store.saveSettings(updated)
}
