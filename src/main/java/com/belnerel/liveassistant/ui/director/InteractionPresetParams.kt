/*
 * Carries a preset's round timing, per-round item cap, queue cap and interrupt permission.
 */
package com.belnerel.liveassistant.ui.director

data class InteractionPresetParams(
    val processIntervalSeconds: Int,
    val maxItemsPerRound: Int,
    val cooldownSecondsAfterRound: Int,
    val minIntervalSeconds: Int,
    val maxQueueSize: Int,
    val allowInterruptOthers: Boolean,
)
