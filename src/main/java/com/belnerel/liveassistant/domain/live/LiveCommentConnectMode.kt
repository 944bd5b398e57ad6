/*
 * Connection modes for live comments, each with a display label.
 */
package com.belnerel.liveassistant.domain.live

enum class LiveCommentConnectMode(
    val text: String
) {
    MANUAL_SIMULATOR("手动模拟"),
    HTTP_POLL("HTTP轮询"),
    WEBSOCKET("WebSocket")
}
