/*
 * Emits, for each catalog, the first record whose configId equals currentConfigId and whose
 * lifecycle is ACTIVE. It emits null when none matches, for example when the current record is not
 * active.
 */
package com.belnerel.liveassistant.data.local

internal class DirectorConfigCatalogStoreCurrentRecordCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<DirectorConfigRecord?>
) : kotlinx.coroutines.flow.FlowCollector<DirectorConfigCatalog> {
    override suspend fun emit(value: DirectorConfigCatalog) {
        collector.emit(value.records.firstOrNull { it.configId == value.currentConfigId && it.lifecycle == DirectorConfigLifecycle.ACTIVE })
    }
}
