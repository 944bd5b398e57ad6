/*
 * Holds one script item, either an audio file or text turned into audio, plus the bookkeeping for
 * generating that audio.
 */
package com.belnerel.liveassistant.domain.model

/**
 * Defaults: enabled, READY status, createdBy CUSTOMER, and updatedAt equals createdAt, which is
 * read from the wall clock when the entry is built.
 */
data class ScriptEntry(
    val entryId: String,
    val configId: String,
    val moduleType: String,
    val packId: String = "",
    val contentType: ScriptEntryContentType,
    val textContent: String = "",
    val audioAssetId: String = "",
    val localAudioPath: String = "",
    val remoteAudioUrl: String = "",
    val enabled: Boolean = true,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val createdBy: String = "CUSTOMER",
    val generationRequestId: String = "",
    val generatedCharacterCount: Int = 0,
    val voiceConfigHash: String = "",
    val generationStatus: ScriptEntryGenerationStatus = ScriptEntryGenerationStatus.READY
)
