/*
 * Holds one module's playback scheduling settings as raw values and exposes clamped copies, so
 * code reading the normalized properties always gets numbers within fixed bounds.
 */
package com.belnerel.liveassistant.domain.audio

data class DirectorPlaybackPolicy(
    val moduleKey: String,
    val processIntervalSeconds: Int,
    val maxItemsPerRound: Int,
    val cooldownSecondsAfterRound: Int,
    val minIntervalSeconds: Int,
    val maxQueueSize: Int,
    val allowInterruptOthers: Boolean,
    val canBeInterrupted: Boolean = true,
) {
    /**
     * Recomputed on every read; for example 0 becomes 1 and 5000 becomes 3600.
     */
    val normalizedProcessIntervalSeconds: Int get() = processIntervalSeconds.coerceIn(1, 3600)
    val normalizedMaxItemsPerRound: Int get() = maxItemsPerRound.coerceIn(1, 20)
    /**
     * Unlike the interval, item and queue limits, this may be zero.
     */
    val normalizedCooldownSecondsAfterRound: Int get() = cooldownSecondsAfterRound.coerceIn(0, 3600)
    val normalizedMinIntervalSeconds: Int get() = minIntervalSeconds.coerceIn(0, 3600)
    val normalizedMaxQueueSize: Int get() = maxQueueSize.coerceIn(1, 100)
}
