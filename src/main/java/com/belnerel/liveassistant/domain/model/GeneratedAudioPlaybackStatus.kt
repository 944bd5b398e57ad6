/*
 * States a generated audio playback request moves through, including terminal outcomes.
 */
package com.belnerel.liveassistant.domain.model

enum class GeneratedAudioPlaybackStatus {
    CREATED,
    VALIDATED,
    TASK_CREATED,
    STAGED,
    QUEUED,
    DISPATCHED,
    COMPLETED,
    FAILED,
    REJECTED,
    CANCELLED,
    EXPIRED
}
