/*
 * One received live comment as an immutable value, linked to its connector settings through
 * configId; unprocessed by default.
 */
package com.belnerel.liveassistant.domain.live

data class LiveCommentEvent(
    val id: String,
    val configId: String,
    val platform: String,
    val liveRoomId: String,
    val viewerName: String,
    val content: String,
    val rawText: String = "",
    val receivedAt: Long = System.currentTimeMillis(),
    val processed: Boolean = false,
    val processedAt: Long = 0L
)
