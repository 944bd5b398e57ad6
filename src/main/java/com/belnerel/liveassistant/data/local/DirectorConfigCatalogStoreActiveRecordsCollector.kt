/*
 * Wraps a downstream collector so that each catalog emitted upstream is passed on as only its
 * ACTIVE records, in their original order.
 */
package com.belnerel.liveassistant.data.local

internal class DirectorConfigCatalogStoreActiveRecordsCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<DirectorConfigRecord>>
) : kotlinx.coroutines.flow.FlowCollector<DirectorConfigCatalog> {
    override suspend fun emit(value: DirectorConfigCatalog) = collector.emit(
        value.records.filter { it.lifecycle == DirectorConfigLifecycle.ACTIVE }
    )
}
