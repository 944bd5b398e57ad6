/*
 * Immutable holder for a voice preview reply, including its raw body text.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendVoicePreviewResponse(
    val voiceId: String,
    val displayName: String,
    val speed: Double,
    val audioUrl: String,
    val rawBody: String,
)
