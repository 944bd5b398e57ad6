/*
 * Describes one script item's locally stored audio file, with its checksum and size.
 */
package com.belnerel.liveassistant.data.remote

data class FormalServerAudioCacheEntry(
    val scriptItemId: String,
    val audioId: String,
    val moduleType: String,
    val text: String,
    val localFilePath: String,
    val sha256: String,
    val fileSize: Long,
    val updatedAt: Long
)
