package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import com.belnerel.liveassistant.domain.model.DirectorTtsPlayMode
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem

private val Context.liveDeviceDataStore by preferencesDataStore(name = "live_device_store")

/**
 * Returns a record only when the requested id is also the catalog's current id and that record is
 * ACTIVE; otherwise null.
 */
internal fun resolveCatalogStartRecord(
    catalog: DirectorConfigCatalog,
    requestedConfigId: String,
): DirectorConfigRecord? {
    return catalog.records.firstOrNull { record ->
        record.configId == catalog.currentConfigId &&
            record.configId == requestedConfigId &&
            record.lifecycle == DirectorConfigLifecycle.ACTIVE
    }
}

internal fun orderColdQueueItems(
    round: List<LivePlaybackQueueItem>,
    playMode: DirectorTtsPlayMode?,
    previousText: String,
): List<LivePlaybackQueueItem> {
    // A null play mode is shuffled like any other non-SEQUENCE mode.
    val ordered = if (playMode == DirectorTtsPlayMode.SEQUENCE) {
        round
    } else {
        round.shuffled()
    }
    // Avoid starting the round with the text that was just played.
    if (ordered.size <= 1 || ordered.first().text != previousText) return ordered
    // Rotates the lead item to the end, e.g. [A, B, C] after A becomes [B, C, A].
    return ordered.drop(1) + ordered.first()
}
