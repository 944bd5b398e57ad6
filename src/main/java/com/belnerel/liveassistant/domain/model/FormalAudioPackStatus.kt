/*
 * Lifecycle states of a formal audio pack as a whole.
 */
package com.belnerel.liveassistant.domain.model

enum class FormalAudioPackStatus {
    NOT_STARTED,
    IN_PROGRESS,
    PAUSED,
    PARTIAL,
    COMPLETE,
    FAILED
}
