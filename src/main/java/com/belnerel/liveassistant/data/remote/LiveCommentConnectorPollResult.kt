/*
 * Reports one connector poll: success, a user-facing message and the fetch status code. When the
 * poll auto-processed, it also carries index-aligned events, logs and tasks, plus how many need
 * speaking.
 */
package com.belnerel.liveassistant.data.remote

import com.belnerel.liveassistant.domain.live.LiveCommentEvent
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyLog
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask

/**
 * statusCode stays 0 when the poll stops before fetching, and logs and tasks stay empty unless
 * autoProcessed is true.
 */
data class LiveCommentConnectorPollResult(
    val success: Boolean,
    val message: String,
    val statusCode: Int = 0,
    val events: List<LiveCommentEvent> = emptyList(),
    val logs: List<LiveCommentReplyLog> = emptyList(),
    val tasks: List<LiveCommentReplyTask> = emptyList(),
    val shouldSpeakCount: Int = 0,
    val autoProcessed: Boolean = false
)
