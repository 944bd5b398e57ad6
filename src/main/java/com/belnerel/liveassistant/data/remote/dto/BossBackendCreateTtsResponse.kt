/*
 * Holds the backend's reply to a speech request, including an audio URL and a task id that may be
 * null.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendCreateTtsResponse(
    val taskId: Long?,
    val status: String,
    val audioUrl: String,
    val cached: Boolean,
    val configId: String,
    val liveRoomId: String,
    val itemId: String,
    val scene: String,
    val voice: String,
    val rawBody: String
)
