/*
 * Deletes the catalog entry for the given config id through the service.
 */
package com.belnerel.liveassistant.data.local

internal suspend fun deleteCatalogEntry(service: ConfigLifecycleService, configId: String) {
    service.catalog.delete(configId)
}
