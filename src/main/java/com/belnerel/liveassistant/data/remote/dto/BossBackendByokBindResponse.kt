/*
 * Holds a bind reply's mode, message and rawBody, and maskedApiKey defaults to empty.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendByokBindResponse(
    val mode: String,
    val message: String,
    val rawBody: String,
    val maskedApiKey: String = ""
)
