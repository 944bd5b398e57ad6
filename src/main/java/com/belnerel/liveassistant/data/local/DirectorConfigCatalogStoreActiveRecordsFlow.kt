/*
 * Adapts a catalog flow into a flow of active record lists. Each collect call collects upstream
 * once, through the active-records collector.
 */
package com.belnerel.liveassistant.data.local

import kotlinx.coroutines.flow.Flow

internal class DirectorConfigCatalogStoreActiveRecordsFlow(
    private val upstream: Flow<DirectorConfigCatalog>
) : Flow<List<DirectorConfigRecord>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<DirectorConfigRecord>>) {
        upstream.collect(DirectorConfigCatalogStoreActiveRecordsCollector(collector))
    }
}
