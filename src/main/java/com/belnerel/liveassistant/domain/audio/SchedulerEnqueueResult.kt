/*
 * Outcomes an enqueue attempt on the playback scheduler can report.
 */
package com.belnerel.liveassistant.domain.audio

enum class SchedulerEnqueueResult {
    ACCEPTED,
    DUPLICATE,
    EXPIRED,
    QUEUE_FULL,
    STOPPED,
    SESSION_STOPPED
}
