/*
 * Persists a replacement step list for one automation configuration by passing it straight to the
 * plan store.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.AutomationPlanStep
import com.belnerel.liveassistant.data.local.AutomationPlanStore

private suspend fun saveAutomationSteps(
    planStore: AutomationPlanStore,
    configId: String,
    next: List<AutomationPlanStep>
) {
    planStore.saveSteps(configId, next)
}
