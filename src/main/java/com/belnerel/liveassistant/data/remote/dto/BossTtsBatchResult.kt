/*
 * One script item's success flag and error text within a TTS batch.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossTtsBatchResult(
    val scriptItemId: String,
    val success: Boolean,
    val error: String
)
