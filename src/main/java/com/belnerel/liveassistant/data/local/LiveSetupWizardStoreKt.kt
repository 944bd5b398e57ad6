@file:JvmName("LiveSetupWizardStoreKt")

package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.liveSetupWizardDataStore by preferencesDataStore(name = "live_setup_wizard")

/**
 * Returns the step after the last completed one, or the last visited step
 * if it was visited beyond the completed ones and lies before that step.
 */
fun resolveFirstIncompleteStep(wizardState: LiveSetupWizardState): Int {
    // Clamped so six completed steps still resolve to step 6 and a negative count to step 1; two
    // completed steps give step 3.
    val preferredStep = (wizardState.completedSteps + 1).coerceIn(1, 6)
    return if (wizardState.lastVisitedStep.coerceIn(1, 6) > wizardState.completedSteps) {
        minOf(wizardState.lastVisitedStep.coerceIn(1, 6), preferredStep)
    } else {
        preferredStep
    }
}
