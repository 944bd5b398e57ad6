package com.belnerel.liveassistant.data.remote.dto

/**
 * How many scripts of a config were queued for TTS, waiting to be consumed.
 */
data class BossSpeechPackEnqueueResponse(
    val scriptCount: Int,
    val rawBody: String,
)
