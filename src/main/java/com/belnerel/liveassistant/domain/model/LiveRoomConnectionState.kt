package com.belnerel.liveassistant.domain.model

/**
 * 直播间连接状态。
 */
enum class LiveRoomConnectionState {
    DISCONNECTED,   // 未连接
    CONNECTING,     // 连接中
    CONNECTED,      // 已连接
    RECONNECTING    // 重连中
}
