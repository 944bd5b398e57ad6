/*
 * Two step counters for the setup wizard: how many are done and which was last visited.
 */
package com.belnerel.liveassistant.data.local

data class LiveSetupWizardState(
    val completedSteps: Int,
    val lastVisitedStep: Int,
)
