/*
 * Holds a send-contract response: version, command, enabled flag, status, request as an untyped
 * map, and raw body text.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossSendProviderTextContractResponse(
    val contractVersion: String,
    val command: String,
    val featureEnabled: Boolean,
    val status: String,
    val request: Map<String, Any>,
    val note: String,
    val rawBody: String
)
