/*
 * Holds success and failure counts, the first error message (empty by default) and the raw
 * response text.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossFixedAudioGenerateResponse(
    val successCount: Int,
    val failedCount: Int,
    val firstError: String = "",
    val rawBody: String
)
