package com.belnerel.liveassistant.data.local

import kotlinx.coroutines.flow.FlowCollector

// Emits the most recently updated active draft, or null if there is none.
internal class ActiveDraftCollector(
    private val collector: FlowCollector<SetupDraft?>
) : FlowCollector<List<SetupDraft>> {
    override suspend fun emit(value: List<SetupDraft>) {
        val latest = value
            .filter { draft -> draft.status == SetupDraftStatus.ACTIVE }
            .maxByOrNull { draft -> draft.updatedAt }
        // Emits for every upstream list, even when the chosen draft is unchanged.
        collector.emit(latest)
    }
}
