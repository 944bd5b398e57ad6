/*
 * Input to the preparation-card policy; six steps are assumed by default, with no preflight
 * failures and no check in progress.
 */
package com.belnerel.liveassistant.ui.live

internal data class LiveConsolePreparationCardState(
    val completedSteps: Int,
    val totalSteps: Int = 6,
    val currentConfigValid: Boolean,
    val formalAudioReady: Boolean,
    val deviceOnlineAndSelected: Boolean,
    val preflightFailureReasons: List<String> = emptyList(),
    val preflightLoading: Boolean = false,
    val directorRunning: Boolean = false,
)
