/*
 * Overall states the playback scheduler can be in.
 */
package com.belnerel.liveassistant.domain.audio

enum class SchedulerState {
    IDLE,
    PLAYING,
    PAUSED,
    STOPPED,
    ERROR
}
