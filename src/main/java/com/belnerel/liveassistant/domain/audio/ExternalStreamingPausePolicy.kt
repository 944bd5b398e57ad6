/*
 * The pause flag simply mirrors whether the pause succeeded, and playback resumes only when that
 * flag, a current item and a prepared, paused player all hold.
 */
package com.belnerel.liveassistant.domain.audio

/** 外部推流引起的暂停：仅在由其暂停且播放器已就绪并处于暂停时才恢复。 */
object ExternalStreamingPausePolicy {
    fun markPausedOnBegin(pauseSucceeded: Boolean): Boolean = pauseSucceeded

    fun shouldResume(
        pausedByExternalStreaming: Boolean,
        hasCurrent: Boolean,
        hasPlayer: Boolean,
        prepared: Boolean,
        paused: Boolean,
    ): Boolean = pausedByExternalStreaming && hasCurrent && hasPlayer && prepared && paused
}
