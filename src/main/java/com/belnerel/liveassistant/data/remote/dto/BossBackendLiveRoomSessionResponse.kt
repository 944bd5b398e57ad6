/*
 * Holds one live-room session from the backend: the identifiers, state and rawBody are required,
 * while the timestamps, reconnect count, error text and dataConnected flag fall back to zero,
 * empty or false.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendLiveRoomSessionResponse(
    val sessionId: String,
    val state: String,
    val roomNum: String,
    val roomId: String,
    val connectedAt: Long = 0L,
    val lastHeartbeatAt: Long = 0L,
    val lastEventAt: Long = 0L,
    val reconnectAttempts: Int = 0,
    val lastError: String = "",
    val dataConnected: Boolean = false,
    val rawBody: String,
)
