/*
 * Computes step numbers for browsing the wizard. The starting step comes from resolveWizardStep,
 * and going back subtracts one within the PROFILE to REVIEW range.
 */
package com.belnerel.liveassistant.ui.mine

import com.belnerel.liveassistant.data.local.SetupReadiness
import com.belnerel.liveassistant.data.local.SetupStep
import com.belnerel.liveassistant.data.local.resolveWizardStep

fun initialWizardBrowseStep(
    readiness: SetupReadiness,
    persistedLastStep: Int,
): Int {
    return resolveWizardStep(readiness, persistedLastStep)
}

fun previousWizardBrowseStep(currentStep: Int): Int {
    val minBrowseStep = SetupStep.PROFILE.number
    val maxBrowseStep = SetupStep.REVIEW.number
    // Going back from the first browse step stays on that step because of the clamp.
    return (currentStep - 1).coerceIn(minBrowseStep, maxBrowseStep)
}
