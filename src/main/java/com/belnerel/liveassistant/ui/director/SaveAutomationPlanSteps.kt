package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.AutomationPlanStep
import com.belnerel.liveassistant.data.local.AutomationPlanStore

/**
 * Hands the full step list for configId to the store in one call, unchanged; any ordering happens
 * before this call.
 */
suspend fun saveAutomationPlanSteps(
    planStore: AutomationPlanStore,
    configId: String,
    next: List<AutomationPlanStep>
) {
    planStore.saveSteps(configId, next)
}
