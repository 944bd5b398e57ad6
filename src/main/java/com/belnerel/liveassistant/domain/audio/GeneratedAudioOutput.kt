/*
 * Output for generated audio playback: enqueue requests, cancel by optional request ID, toggle
 * mute.
 */
package com.belnerel.liveassistant.domain.audio

interface GeneratedAudioOutput {
    fun enqueue(request: LiveAudioPlaybackRequest)

    fun cancel(requestId: String?): Boolean

    fun setMuted(muted: Boolean)
}
