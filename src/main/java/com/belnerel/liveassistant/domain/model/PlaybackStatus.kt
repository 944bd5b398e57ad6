/*
 * Lifecycle stages of a playback task, ending in completed or failed.
 */
package com.belnerel.liveassistant.domain.model

enum class PlaybackStatus {
    WAITING,
    GENERATING,
    PLAYING,
    COMPLETED,
    FAILED
}
