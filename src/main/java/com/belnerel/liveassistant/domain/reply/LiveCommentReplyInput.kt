/*
 * Carries the viewer nickname and raw comment text into the reply decision.
 */
package com.belnerel.liveassistant.domain.reply

data class LiveCommentReplyInput(
    val viewerName: String,
    val content: String,
)
