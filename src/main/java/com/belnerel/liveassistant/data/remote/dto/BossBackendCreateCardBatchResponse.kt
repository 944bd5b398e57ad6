/*
 * Holds one card code, its masked form and the rawBody string.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendCreateCardBatchResponse(
    val cardCode: String,
    val maskedCardCode: String,
    val rawBody: String
)
