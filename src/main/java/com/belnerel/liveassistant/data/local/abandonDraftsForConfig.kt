/*
 * Abandons each active draft whose target config id equals the given id, one at a time.
 */
package com.belnerel.liveassistant.data.local

internal suspend fun abandonDraftsForConfig(service: ConfigLifecycleService, configId: String) {
    service.drafts.listActiveDrafts()
        .filter { it.targetConfigId == configId }
        .forEach { service.drafts.abandon(it.draftId) }
}
