/*
 * Outcomes a device can report: start, completion, cancellation, expiry or failure kinds.
 */
package com.belnerel.liveassistant.domain.model

enum class PlaybackExecutionState {
    STARTED,
    COMPLETED,
    FAILED,
    CANCELLED,
    EXPIRED,
    REJECTED,
    DEVICE_OFFLINE,
    UNSUPPORTED_SOURCE,
    ACK_TIMEOUT
}
