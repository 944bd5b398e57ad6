/*
 * Turns each preferences snapshot into a catalog and emits it downstream. It falls back in order
 * from the current JSON to the last good JSON, then to a default-constructed catalog.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.Preferences

internal class DirectorConfigCatalogStoreCurrentCatalogCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<DirectorConfigCatalog>,
    private val store: DirectorConfigCatalogStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is passed as an empty string. The next source is tried only when
        // parseCatalogOrNull returns null for the earlier one.
        val current = store.parseCatalogOrNull(value[DirectorConfigCatalogStore.Keys.CURRENT_JSON].orEmpty())
            ?: store.parseCatalogOrNull(value[DirectorConfigCatalogStore.Keys.LAST_GOOD_JSON].orEmpty())
            ?: DirectorConfigCatalog()
        collector.emit(current)
    }
}
