package com.belnerel.liveassistant.data.remote.dto

/**
 * A one-shot TTS upload: the payload sent to the device and the audio URL for the app.
 */
data class BossOneshotTtsResponse(
    val payload: String,
    val audioUrl: String,
    val rawBody: String,
)
