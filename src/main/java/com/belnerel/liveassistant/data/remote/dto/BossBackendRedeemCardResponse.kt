/*
 * Holds a card redemption result: code, summary, service and plan status, and rawBody, all
 * required.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendRedeemCardResponse(
    val cardCode: String,
    val summary: String,
    val serviceActive: Boolean,
    val planStatus: String,
    val rawBody: String,
)
