/*
 * Flat per-step flags with optional blocked reasons, read by QuickStartProgress.evaluate; profile
 * and live room have no reason field, and reasons default to empty strings.
 */
package com.belnerel.liveassistant.ui.mine

data class QuickStartReadinessInput(
    val profileReady: Boolean,
    val liveRoomReady: Boolean,
    val voiceReady: Boolean,
    val voiceBlockedReason: String = "",
    val directorPlanReady: Boolean,
    val directorPlanBlockedReason: String = "",
    val scriptAudioReady: Boolean,
    val scriptAudioBlockedReason: String = "",
    val deviceReady: Boolean,
    val deviceBlockedReason: String = "",
    val preflightReady: Boolean,
    val preflightBlockedReason: String = ""
)
