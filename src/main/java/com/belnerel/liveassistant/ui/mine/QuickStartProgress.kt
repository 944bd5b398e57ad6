/*
 * Derives quick-start readiness from an ordered list of step states. evaluate maps a
 * QuickStartReadinessInput onto seven steps in PROFILE-to-PREFLIGHT order, and from collapses
 * three flags into that same input. The computed properties reread the list on every access to
 * give the completed count, the overall lifecycle and the first pending or blocked step.
 */
package com.belnerel.liveassistant.ui.mine

data class QuickStartProgress(val steps: List<QuickStartStepState>) {
    val completedSteps: Int get() = steps.count { it.isComplete }
    val lifecycle: QuickStartLifecycle
        get() = when {
            // Branch order matters: all-complete wins over blocked, and blocked wins over zero
            // completed, so a list with one blocked step and nothing done reports BLOCKED; an
            // empty list reports READY because all() is true on empty.
            steps.all { it.isComplete } -> QuickStartLifecycle.READY
            steps.any { it.isBlocked } -> QuickStartLifecycle.BLOCKED
            completedSteps == 0 -> QuickStartLifecycle.NOT_STARTED
            else -> QuickStartLifecycle.IN_PROGRESS
        }
    val firstActionableStep: QuickStartStepState? get() = steps.firstOrNull { !it.isComplete }
    val firstBlockedStep: QuickStartStepState? get() = steps.firstOrNull { it.isBlocked }

    /**
     * index is 1-based: isStepComplete(1) reads steps[0], while 0 or any out-of-range index yields
     * false.
     */
    fun isStepComplete(index: Int): Boolean = steps.getOrNull(index - 1)?.isComplete == true

    companion object {
        fun evaluate(
            input: QuickStartReadinessInput
        ): QuickStartProgress = QuickStartProgress(
            listOf(
                QuickStartStepState(QuickStartStepId.PROFILE, input.profileReady),
                QuickStartStepState(QuickStartStepId.LIVE_ROOM, input.liveRoomReady),
                QuickStartStepState(
                    QuickStartStepId.VOICE,
                    input.voiceReady,
                    input.voiceBlockedReason
                ),
                QuickStartStepState(
                    QuickStartStepId.DIRECTOR_PLAN,
                    input.directorPlanReady,
                    input.directorPlanBlockedReason
                ),
                QuickStartStepState(
                    QuickStartStepId.SCRIPT_AUDIO,
                    input.scriptAudioReady,
                    input.scriptAudioBlockedReason
                ),
                QuickStartStepState(
                    QuickStartStepId.DEVICE_ENTITLEMENT,
                    input.deviceReady,
                    input.deviceBlockedReason
                ),
                QuickStartStepState(
                    QuickStartStepId.PREFLIGHT,
                    input.preflightReady,
                    input.preflightBlockedReason
                )
            )
        )

        /**
         * directorReady drives four steps and preflight is the AND of all three flags, so
         * from(true, true, false) leaves device and preflight incomplete; blocked reasons stay at
         * their empty defaults.
         */
        fun from(
            profileReady: Boolean,
            directorReady: Boolean,
            deviceReady: Boolean
        ): QuickStartProgress = evaluate(
            QuickStartReadinessInput(
                profileReady = profileReady,
                liveRoomReady = directorReady,
                voiceReady = directorReady,
                directorPlanReady = directorReady,
                scriptAudioReady = directorReady,
                deviceReady = deviceReady,
                preflightReady = profileReady && directorReady && deviceReady
            )
        )
    }
}
