/*
 * Builds a new FormalDirectorSyncRepository from the service's app on every call, then calls
 * deleteFormalAndRemove for the given config id.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.data.remote.FormalDirectorSyncRepository

internal suspend fun deleteFormalDirectorSync(service: ConfigLifecycleService, configId: String) {
    FormalDirectorSyncRepository(service.app).deleteFormalAndRemove(configId)
}
