/*
 * Lifecycle states of playback; LivePlaybackState maps each one to a display label.
 */
package com.belnerel.liveassistant.domain.model

enum class LivePlaybackStatus {
    IDLE, PLAYING, PAUSED, FINISHED, ERROR
}
