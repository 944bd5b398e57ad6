package com.belnerel.liveassistant.domain.model

/**
 * 回放音频源（本地文件、远程 URL 或音频资源）。
 */
data class PlaybackAudioSource(
    val sourceType: PlaybackAudioSourceType,
    val localFilePath: String = "",
    val remoteAudioUrl: String = "",
    val audioAssetId: String = "",
    val contentHash: String = "",
    val fileSizeBytes: Long = 0L,
    val mimeType: String = "audio/mpeg",
    val expiresAt: Long = Long.MAX_VALUE
)
