/*
 * Immutable record of one text-to-speech audio job, holding the source text, voice settings,
 * stored file and asset details, retry count, status and timestamps.
 */
package com.belnerel.liveassistant.domain.model

/**
 * Every property is a val, so a status or file change needs the generated copy(), and equality
 * compares all fields, updatedAt included; voice parameters are strings, defaulting to "1.0",
 * "mp3" and "24000".
 */
data class TtsAudioTask(
    val id: String,
    val configId: String,
    val configName: String,
    val itemId: String = "",
    val moduleKey: String,
    val moduleTitle: String,
    val itemIndex: Int,
    val text: String,
    val fileName: String,
    val filePath: String = "",
    val audioAssetId: String = "",
    val textFingerprint: String = "",
    val audioUrl: String = "",
    val fileSize: Long = 0L,
    val mimeType: String = "",
    val downloadedAt: Long = 0L,
    val playbackVerifiedAt: Long = 0L,
    val formalAssetStatus: FormalAudioAssetStatus = FormalAudioAssetStatus.NONE,
    val validationBatch: String = "",
    val generationAttempts: Int = 0,
    val apiMode: ApiUsageMode = ApiUsageMode.PLATFORM_MANAGED,
    val ttsProvider: String = "",
    val voiceId: String = "",
    val speaker: String = "",
    val voiceConfigHash: String = "",
    val voiceName: String = "",
    val speed: String = "1.0",
    val volume: String = "1.0",
    val pitch: String = "1.0",
    val audioFormat: String = "mp3",
    val sampleRate: String = "24000",
    val status: TtsAudioStatus = TtsAudioStatus.WAITING,
    val errorMessage: String = "",
    val createdAt: Long,
    val updatedAt: Long
)
