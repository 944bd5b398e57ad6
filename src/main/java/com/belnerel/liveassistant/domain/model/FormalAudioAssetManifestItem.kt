/*
 * Holds one audio asset record for a speech item: the text, fingerprint and voice it was made
 * from, where its file lives, per-stage timestamps, attempt bookkeeping and manifest status.
 */
package com.belnerel.liveassistant.domain.model

/**
 * Only identifiers, text, voice fields and createdAt are required; paths, errors, sizes and stage
 * timestamps default to empty or zero, and status to PENDING.
 */
data class FormalAudioAssetManifestItem(
    val audioAssetId: String,
    val configId: String,
    val speechPackId: String,
    val speechItemId: String,
    val moduleKeys: List<String>,
    val text: String,
    val textFingerprint: String,
    val speakerId: String,
    val provider: String,
    val voiceVersion: String,
    val audioUrl: String = "",
    val localFilePath: String = "",
    val temporaryFilePath: String = "",
    val fileSize: Long = 0L,
    val mimeType: String = "audio/mpeg",
    val createdAt: Long,
    val generatedAt: Long = 0L,
    val downloadedAt: Long = 0L,
    val verifiedAt: Long = 0L,
    val lastAttemptAt: Long = 0L,
    val attemptCount: Int = 0,
    val lastError: String = "",
    val status: FormalAudioManifestAssetStatus = FormalAudioManifestAssetStatus.PENDING,
)
