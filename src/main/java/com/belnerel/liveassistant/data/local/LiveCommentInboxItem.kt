/*
 * Holds one received live-room event with its viewer, text, gift and like fields, plus retry state
 * that starts at zero when not given.
 */
package com.belnerel.liveassistant.data.local

/**
 * When receivedAt is omitted, it takes the construction time in epoch milliseconds; copy() keeps
 * the existing value unless a new one is passed.
 */
data class LiveCommentInboxItem(
    val id: String,
    val type: String,
    val viewerName: String,
    val content: String,
    val giftName: String,
    val giftCount: Int,
    val totallike: Int,
    val receivedAt: Long = System.currentTimeMillis(),
    val liveRoomId: String = "",
    val retryCount: Int = 0,
    val nextRetryAtMs: Long = 0L,
    val deferred: Boolean = false
)
