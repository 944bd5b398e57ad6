/*
 * Holds whether the card shows, its messages and its top spacing in dp.
 */
package com.belnerel.liveassistant.ui.live

internal data class LiveConsolePreparationCardDecision(
    val visible: Boolean,
    val issues: List<String>,
    val reservedTopSpaceDp: Int,
)
