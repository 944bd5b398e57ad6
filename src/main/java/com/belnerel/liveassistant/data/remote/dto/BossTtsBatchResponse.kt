/*
 * Holds one TTS batch's outcome: status, counts, per-item results and the unparsed response body.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossTtsBatchResponse(
    val batchId: String,
    val status: String,
    val targetCount: Int,
    val successCount: Int,
    val failedCount: Int,
    val results: List<BossTtsBatchResult>,
    val rawBody: String
)
