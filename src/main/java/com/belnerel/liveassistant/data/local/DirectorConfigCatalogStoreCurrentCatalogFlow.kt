/*
 * Maps a preferences flow to a catalog flow. Each collect call subscribes upstream once, and the
 * store supplies the parsing used by the catalog collector.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow

internal class DirectorConfigCatalogStoreCurrentCatalogFlow(
    private val upstream: Flow<Preferences>,
    private val store: DirectorConfigCatalogStore
) : Flow<DirectorConfigCatalog> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<DirectorConfigCatalog>) {
        upstream.collect(DirectorConfigCatalogStoreCurrentCatalogCollector(collector, store))
    }
}
