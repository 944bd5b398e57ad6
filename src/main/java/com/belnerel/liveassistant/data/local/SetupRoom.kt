/*
 * Holds one live room's setup as an immutable value: the link and identifiers, host details,
 * connection state with heartbeat, event and reconnect bookkeeping, and resolution results.
 */
package com.belnerel.liveassistant.data.local

/**
 * Every property has a default, so SetupRoom() gives an empty room in DISCONNECTED state with zero
 * timestamps and zero reconnect attempts.
 */
data class SetupRoom(
    val platform: String = "抖音",
    val shareLink: String = "",
    val roomId: String = "",
    val internalRoomId: String = "",
    val resolutionId: String = "",
    val consistencyFingerprint: String = "",
    val anchorName: String = "",
    val avatarUrl: String = "",
    val roomTitle: String = "",
    val liveStatus: String = "",
    val collectorSessionId: String = "",
    val connectionState: LiveRoomConnectionState = LiveRoomConnectionState.DISCONNECTED,
    val tiktokAccountId: String = "",
    val otherPlatformName: String = "",
    val lastHeartbeatAt: Long = 0,
    val lastEventAt: Long = 0,
    val reconnectAttempts: Int = 0,
    val connectionError: String = "",
    val webRid: String = "",
    val resolutionStatus: String = "",
    val resolvedAt: Long = 0
)
