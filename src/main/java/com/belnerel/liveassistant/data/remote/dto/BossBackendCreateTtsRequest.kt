/*
 * Holds the fields of a backend request to turn text into speech with a chosen voice, speed and
 * format; optional fields default to empty strings or 1.0.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendCreateTtsRequest(
    val deviceId: String,
    val liveRoomId: String,
    val configId: String = "",
    val itemId: String = "",
    val scene: String,
    val text: String,
    val voice: String,
    val speed: Double,
    val volume: Double = 1.0,
    val pitch: Double = 1.0,
    val format: String,
    val idempotencyKey: String = "",
    val scriptGenerationRequestId: String = ""
)
