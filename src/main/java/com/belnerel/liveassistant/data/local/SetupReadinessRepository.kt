package com.belnerel.liveassistant.data.local

fun resolveWizardStep(readiness: SetupReadiness, lastStep: Int): Int {
    // With every step complete this lands on REVIEW; the result is clamped to 1..REVIEW.number.
    return (readiness.firstIncompleteStep ?: SetupStep.REVIEW).number.coerceIn(1, SetupStep.REVIEW.number)
}

fun persistedPlanIsReady(config: DirectorConfigRecord?, basicExists: Boolean, moduleCount: Int): Boolean {
    return config?.planSummary?.isReady == true && basicExists && moduleCount > 0
}

fun resolvePlanOperationState(
    persistedPlanReady: Boolean,
    generating: Boolean,
    failed: Boolean
): SetupOperationState = when {
    // Generating outranks everything, and a saved plan outranks an earlier failure.
    generating -> SetupOperationState.GENERATING
    persistedPlanReady -> SetupOperationState.READY
    failed -> SetupOperationState.FAILED
    else -> SetupOperationState.IDLE
}

fun resolveAssetsOperationState(
    planReady: Boolean,
    localSpeechCount: Int,
    generating: Boolean,
    failed: Boolean
): SetupOperationState = when {
    generating -> SetupOperationState.GENERATING
    // Without a ready plan a failure still shows IDLE; any local speech shows PARTIAL even after a
    // failure.
    !planReady -> SetupOperationState.IDLE
    localSpeechCount > 0 -> SetupOperationState.PARTIAL
    failed -> SetupOperationState.FAILED
    else -> SetupOperationState.IDLE
}
