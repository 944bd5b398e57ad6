/*
 * Tracks one quick-start step's completion and why it may be blocked.
 */
package com.belnerel.liveassistant.ui.mine

data class QuickStartStepState(
    val id: QuickStartStepId,
    val isComplete: Boolean,
    val blockedReason: String = ""
) {
    /**
     * Completed steps never count as blocked; whitespace-only reasons are ignored.
     */
    val isBlocked: Boolean
        get() = !isComplete && blockedReason.isNotBlank()
}
