/*
 * Describes one audio asset tied to a script item: its URL, format, file size, duration, hash,
 * status and cache eligibility.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossFormalFixedAudioAsset(
    val audioId: String,
    val scriptItemId: String,
    val source: String,
    val status: String,
    val audioUrl: String,
    val format: String,
    val fileSize: Long,
    val durationMs: Long,
    val sha256: String,
    val consumedChars: Int,
    val cacheEligible: Boolean,
    val createdAt: String,
    val updatedAt: String
)
