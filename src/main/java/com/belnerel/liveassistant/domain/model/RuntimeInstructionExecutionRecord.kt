/*
 * Holds one execution of a runtime instruction as an immutable data class: identifiers for the
 * request, audio and playback it touches, a status, a timestamp per stage, a retry count and
 * failure details.
 */
package com.belnerel.liveassistant.domain.model

import java.util.UUID

/**
 * Omitting executionId or createdAt draws a fresh random UUID and the current epoch milliseconds,
 * so two default records are never equal; copy() passes the existing values and keeps both.
 */
data class RuntimeInstructionExecutionRecord(
    val executionId: String = UUID.randomUUID().toString(),
    val executionIdempotencyKey: String = "",
    val instructionId: String = "",
    val instructionVersion: Long = 0,
    val executionMode: RuntimeInstructionMode = RuntimeInstructionMode.NEXT_REPLY,
    val claimToken: String = "",
    val requestToken: String = "",
    val replyRequestId: String = "",
    val generatedAudioId: String = "",
    val playbackRecordId: String = "",
    val playbackTaskId: String = "",
    val configId: String = "",
    val deviceId: String = "",
    val liveSessionId: String = "",
    val status: RuntimeInstructionExecutionStatus = RuntimeInstructionExecutionStatus.CREATED,
    val createdAt: Long = System.currentTimeMillis(),
    val claimedAt: Long = 0,
    val textReadyAt: Long = 0,
    val audioReadyAt: Long = 0,
    val queuedAt: Long = 0,
    val playStartedAt: Long = 0,
    val playCompletedAt: Long = 0,
    val appliedAt: Long = 0,
    val releasedAt: Long = 0,
    val cancelledAt: Long = 0,
    val failedAt: Long = 0,
    val retryCount: Int = 0,
    val failureStage: String = "",
    val failureReason: String = "",
    val terminalResult: String = "",
)
