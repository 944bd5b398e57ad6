/*
 * Immutable result of a live-audio call: scene, strategy, reply text, audio URL, cache and
 * cooldown state, error code and message, rawBody, and three task ids that may be null.
 */
package com.belnerel.liveassistant.data.remote.dto

import com.belnerel.liveassistant.domain.audio.AudioGenerationStrategy
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType

data class BossBackendLiveAudioResponse(
    val sceneType: LiveAudioSceneType,
    val strategy: AudioGenerationStrategy,
    val replyText: String,
    val audioUrl: String,
    val cached: Boolean,
    val cooldownRemainingSeconds: Int,
    val ttsTaskId: Long?,
    val llmTaskId: Long?,
    val adminBroadcastId: Long?,
    val errorCode: String,
    val message: String,
    val rawBody: String,
)
