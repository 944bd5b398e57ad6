package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.AutomationPlanStep
import com.belnerel.liveassistant.data.local.AutomationPlanStore

/**
 * Passes next to the store unchanged; any ordering happens before this call.
 */
suspend fun saveAutomationPlanSteps(
    store: AutomationPlanStore,
    configId: String,
    next: List<AutomationPlanStep>,
) {
    store.saveSteps(configId, next)
}
