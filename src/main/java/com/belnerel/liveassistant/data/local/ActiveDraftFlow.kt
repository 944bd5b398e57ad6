/*
 * Adapts a flow of draft lists into a flow of one optional draft by collecting the source through
 * ActiveDraftCollector.
 */
package com.belnerel.liveassistant.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveDraftFlow(
    private val source: Flow<List<SetupDraft>>
) : Flow<SetupDraft?> {
    override suspend fun collect(collector: FlowCollector<SetupDraft?>) {
        source.collect(ActiveDraftCollector(collector))
    }
}
