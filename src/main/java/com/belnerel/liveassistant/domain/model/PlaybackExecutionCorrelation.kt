package com.belnerel.liveassistant.domain.model

/**
 * 回放执行关联 ID。
 */
data class PlaybackExecutionCorrelation(
    val instructionId: String = "",
    val instructionVersion: Long = 0L,
    val claimToken: String = "",
    val requestToken: String = "",
    val replyRequestId: String = "",
    val playbackRecordId: String = ""
)
