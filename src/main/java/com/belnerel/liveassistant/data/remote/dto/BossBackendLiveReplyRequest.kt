/*
 * Immutable live-reply request carrying device, room, audience message and prompt context;
 * configId and voiceId default to empty strings, speed, volume and pitch to 1.0, and outputFormat
 * to mp3.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendLiveReplyRequest(
    val deviceId: String,
    val liveRoomId: String,
    val configId: String = "",
    val scene: String,
    val audienceName: String,
    val message: String,
    val liveType: String,
    val audienceTitle: String,
    val botName: String,
    val productContext: String,
    val rules: String,
    val voiceId: String = "",
    val speed: Double = 1.0,
    val volume: Double = 1.0,
    val pitch: Double = 1.0,
    val outputFormat: String = "mp3",
)
