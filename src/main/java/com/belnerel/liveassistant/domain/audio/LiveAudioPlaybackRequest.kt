/*
 * Carries one audio playback job: its scene, config and text, plus either a local audio path or
 * stream settings, pitch, speed and volume factors defaulting to 1.0f, timestamps defaulting to
 * 0L, and optional lifecycle callbacks.
 */
package com.belnerel.liveassistant.domain.audio

data class LiveAudioPlaybackRequest(
    val id: String,
    val sceneType: LiveAudioSceneType,
    val configId: String,
    val text: String,
    val localAudioPath: String = "",
    val playbackPitch: Float = 1.0f,
    val playbackSpeed: Float = 1.0f,
    val playbackVolume: Float = 1.0f,
    val runtimePolicy: DirectorPlaybackPolicy? = null,
    val notBeforeAt: Long = 0L,
    val enqueuedAt: Long = 0L,
    val expiresAt: Long = 0L,
    val highFlowInteractive: Boolean = false,
    val onStarted: (() -> Unit)? = null,
    val onQueued: (() -> Unit)? = null,
    val onCompleted: (() -> Unit)? = null,
    val onError: ((String) -> Unit)? = null,
    val onAborted: (() -> Unit)? = null,
    val streamBaseUrl: String = "",
    val streamToken: String = "",
    val streamVoice: String = "",
    val streamScene: String = "",
    val streamSpeed: Float = 1.0f,
    val sourceComment: String = "",
    val deleteLocalAudioAfterPlay: Boolean = false
) {
    /**
     * True only when localAudioPath is blank and streamBaseUrl is not, so a request with both set
     * reports false.
     */
    val isStreaming: Boolean get() = localAudioPath.isBlank() && streamBaseUrl.isNotBlank()
}
