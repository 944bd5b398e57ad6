/*
 * Stores wizard step 3 as active before calling the previous-step callback.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveSetupWizardStore

private suspend fun saveWizardStep(
    wizardStore: LiveSetupWizardStore,
    onWizardPrevious: () -> Unit
) {
    wizardStore.saveActiveStep(3)
    onWizardPrevious()
}
