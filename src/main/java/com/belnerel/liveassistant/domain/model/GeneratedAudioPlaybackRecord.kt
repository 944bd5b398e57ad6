/*
 * Holds one playback record for a generated audio file as an immutable value. It links the audio
 * to its reply request, instruction version, device, live session and local file, along with
 * status, per-stage timestamps, retry count and outcome text.
 */
package com.belnerel.liveassistant.domain.model

import java.util.UUID

/**
 * Each new instance gets a fresh random UUID and the current wall-clock time in createdAt. copy()
 * keeps both unless overridden, so a copy with a new status keeps the same identity. Other
 * timestamps start at 0, and expiresAt starts at Long.MAX_VALUE.
 */
data class GeneratedAudioPlaybackRecord(
    val playbackRecordId: String = UUID.randomUUID().toString(),
    val playbackTaskId: String = "",
    val playbackIdempotencyKey: String = "",
    val generatedAudioId: String = "",
    val replyRequestId: String = "",
    val instructionId: String = "",
    val instructionVersion: Long = 0L,
    val claimToken: String = "",
    val requestToken: String = "",
    val configId: String = "",
    val deviceId: String = "",
    val liveSessionId: String = "",
    val sourceType: GeneratedAudioPlaybackSourceType = GeneratedAudioPlaybackSourceType.OTHER,
    val localFilePath: String = "",
    val contentHash: String = "",
    val fileSizeBytes: Long = 0L,
    val priority: Int = UnifiedPriority.GENERATED_REPLY_AUDIO.level,
    val status: GeneratedAudioPlaybackStatus = GeneratedAudioPlaybackStatus.CREATED,
    val createdAt: Long = System.currentTimeMillis(),
    val validatedAt: Long = 0L,
    val taskCreatedAt: Long = 0L,
    val stagedAt: Long = 0L,
    val queuedAt: Long = 0L,
    val dispatchedAt: Long = 0L,
    val completedAt: Long = 0L,
    val failedAt: Long = 0L,
    val cancelledAt: Long = 0L,
    val expiresAt: Long = Long.MAX_VALUE,
    val retryCount: Int = 0,
    val playbackResult: String = "",
    val failedReason: String = "",
    val interruptReason: String = "",
    val interruptedByTaskId: String = "",
)
