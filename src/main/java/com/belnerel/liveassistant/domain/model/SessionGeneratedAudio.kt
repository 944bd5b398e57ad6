/*
 * Holds one record of audio generated for a reply, linking request, instruction, device and
 * session identifiers to its TTS task, file locations, status and failure details.
 */
package com.belnerel.liveassistant.domain.model

import java.util.UUID

/**
 * Omitted arguments yield a fresh UUID, current-time timestamps, CREATED status and an expiresAt
 * of Long.MAX_VALUE, later than any real timestamp.
 */
data class SessionGeneratedAudio(
    val generatedAudioId: String = UUID.randomUUID().toString(),
    val replyRequestId: String = "",
    val instructionId: String = "",
    val instructionVersion: Long = 0,
    val requestToken: String = "",
    val configId: String = "",
    val deviceId: String = "",
    val liveSessionId: String = "",
    val replyText: String = "",
    val replyTextHash: String = "",
    val voiceConfigHash: String = "",
    val ttsIdempotencyKey: String = "",
    val ttsTaskId: Long = 0L,
    val remoteAudioUrl: String = "",
    val localPartPath: String = "",
    val localFilePath: String = "",
    val status: GeneratedAudioStatus = GeneratedAudioStatus.CREATED,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = Long.MAX_VALUE,
    val retryCount: Int = 0,
    val fileSizeBytes: Long = 0L,
    val contentHash: String = "",
    val failedReason: String = "",
)
