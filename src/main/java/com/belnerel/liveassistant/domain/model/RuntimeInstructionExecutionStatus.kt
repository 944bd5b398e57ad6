/*
 * Enumerates fifteen execution states; CREATED is the record's default status.
 */
package com.belnerel.liveassistant.domain.model

enum class RuntimeInstructionExecutionStatus {
    /**
     * Reordering these constants changes their ordinals.
     */
    CREATED,
    CLAIMED,
    TEXT_REQUESTING,
    TEXT_READY,
    TTS_REQUESTING,
    AUDIO_READY,
    PLAYBACK_STAGED,
    QUEUED,
    PLAYING,
    PLAYED,
    APPLIED,
    RELEASED,
    FAILED,
    CANCELLED,
    EXPIRED,
}
