/*
 * Passes a role description to the config lifecycle service and returns its regeneration result
 * unchanged.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.ConfigLifecycleService
import com.belnerel.liveassistant.data.local.RoleRegenerationResult

private suspend fun regenerateRole(
    service: ConfigLifecycleService,
    description: String
): RoleRegenerationResult {
    return service.regenerateRoleDescription(description)
}
