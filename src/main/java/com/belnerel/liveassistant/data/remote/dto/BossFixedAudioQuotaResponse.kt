/*
 * Holds one customer's character quota (granted, used, reserved and remaining), a ledger count and
 * the raw body.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossFixedAudioQuotaResponse(
    val customerId: String,
    val grantedChars: Int,
    val usedChars: Int,
    val reservedChars: Int,
    val remainingChars: Int,
    val ledgerCount: Int,
    val rawBody: String
)
