package com.belnerel.liveassistant.data.remote.dto

/**
 * How many queued slots one consume pass took, first come first served.
 */
data class BossPendingConnectResponse(
    val slotCount: Int,
    val rawBody: String,
)
