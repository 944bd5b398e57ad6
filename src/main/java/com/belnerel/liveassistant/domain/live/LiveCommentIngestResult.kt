/*
 * Bundles the outcome of ingesting one comment: its event, reply log and task, route text, and
 * whether it should be spoken.
 */
package com.belnerel.liveassistant.domain.live

import com.belnerel.liveassistant.domain.reply.LiveCommentReplyLog
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask

data class LiveCommentIngestResult(
    val event: LiveCommentEvent,
    val log: LiveCommentReplyLog,
    val task: LiveCommentReplyTask,
    val routeText: String,
    val shouldSpeak: Boolean
)
