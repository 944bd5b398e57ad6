/*
 * Carries the inputs for one live-audio generation request as an immutable data class. It names
 * the device, config, live room and scene type, along with the text to speak and the voice
 * settings, plus idempotency and lease fields.
 */
package com.belnerel.liveassistant.data.remote.dto

import com.belnerel.liveassistant.domain.audio.AudioGenerationStrategy
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType

/**
 * Only the first four fields must be given. Every other field has a default, such as
 * FULL_SENTENCE_TTS, voice default_female, mp3 format, 1.0 speed, volume and pitch, ANDROID_APP as
 * trigger source and lease epoch 0, so callers set just what a scene needs.
 */
data class BossBackendLiveAudioRequest(
    val deviceId: String,
    val configId: String,
    val liveRoomId: String,
    val sceneType: LiveAudioSceneType,
    val strategy: AudioGenerationStrategy = AudioGenerationStrategy.FULL_SENTENCE_TTS,
    val audienceName: String = "",
    val commentText: String = "",
    val replyText: String = "",
    val promptTemplate: String = "",
    val timeReportTemplate: String = "",
    val adminMessage: String = "",
    val liveType: String = "",
    val audienceTitle: String = "",
    val botName: String = "",
    val productContext: String = "",
    val rules: String = "",
    val voice: String = "default_female",
    val speed: Double = 1.0,
    val volume: Double = 1.0,
    val pitch: Double = 1.0,
    val format: String = "mp3",
    val suffixAudioId: String = "",
    val triggerSource: String = "ANDROID_APP",
    val adminToken: String = "",
    val idempotencyKey: String = "",
    val leaseEpoch: Long = 0L,
    val leaseToken: String = ""
)
