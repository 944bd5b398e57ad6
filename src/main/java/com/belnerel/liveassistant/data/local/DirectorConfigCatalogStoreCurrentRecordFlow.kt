/*
 * Narrows a catalog flow to the current active record, or null, by collecting upstream through the
 * current-record collector.
 */
package com.belnerel.liveassistant.data.local

import kotlinx.coroutines.flow.Flow

internal class DirectorConfigCatalogStoreCurrentRecordFlow(
    private val upstream: Flow<DirectorConfigCatalog>
) : Flow<DirectorConfigRecord?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<DirectorConfigRecord?>) {
        upstream.collect(DirectorConfigCatalogStoreCurrentRecordCollector(collector))
    }
}
