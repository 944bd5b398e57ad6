/*
 * Wraps a list of BossBackendTtsVoice entries alongside the rawBody string.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendTtsVoicesResponse(
    val voices: List<BossBackendTtsVoice>,
    val rawBody: String,
)
