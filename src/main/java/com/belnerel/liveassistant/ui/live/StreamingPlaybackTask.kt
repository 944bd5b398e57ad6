/*
 * Runs one request through LiveTtsStreamPlayer's managed streaming playback, passing request
 * fields as its parameters and routing its callbacks back to the coordinator. Finish and error
 * both end the request through completeStreamingCurrent with the same token, where null means
 * success. The start of audio is forwarded to notifyStartedOnce.
 */
package com.belnerel.liveassistant.ui.live

import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.domain.audio.LiveTtsStreamPlayer
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.completeStreamingCurrent

internal class StreamingPlaybackTask(
    private val request: LiveAudioPlaybackRequest,
    private val notifyStartedOnce: () -> Unit,
    private val token: Long,
) {
    suspend fun run() {
        LiveTtsStreamPlayer.playManaged(
            baseUrl = request.streamBaseUrl,
            token = request.streamToken,
            voiceId = request.streamVoice,
            text = request.text,
            scene = request.streamScene.ifBlank { request.sceneType.name },
            speed = request.streamSpeed,
            pitch = request.playbackPitch,
            requestId = request.id,
            onAudioPlaybackStarted = { notifyStartedOnce() },
            onFinished = { completeStreamingCurrent(request, token, null) },
            onError = { msg -> completeStreamingCurrent(request, token, msg) },
        )
    }
}
