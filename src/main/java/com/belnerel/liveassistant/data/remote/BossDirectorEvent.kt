/*
 * Records a typed, timestamped event for a live room; the session id defaults to empty.
 */
package com.belnerel.liveassistant.data.remote

data class BossDirectorEvent(
    val id: String,
    val type: String,
    val at: Long,
    val liveRoomId: String,
    val sessionId: String = "",
)
