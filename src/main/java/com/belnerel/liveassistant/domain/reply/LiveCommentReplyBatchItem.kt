package com.belnerel.liveassistant.domain.reply

data class LiveCommentReplyBatchItem(
    val viewerName: String,
    val content: String
)
