package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.directorSyncStateDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "director_sync_state",
)

fun DirectorSyncState.clearStateIfSameSession(sessionId: String): DirectorSyncState {
    // A blank id never matches, so a state whose activeSessionId is already empty is returned
    // unchanged.
    if (sessionId.isBlank() || activeSessionId != sessionId) {
        return this
    }
    // pendingStopAck and adminPendingAck are kept when the session is cleared.
    return copy(
        peers = emptyList(),
        collectorPendingAck = null,
        activeSessionCreatedAtMs = 0L,
        activeSessionId = "",
    )
}

fun DirectorSyncState.clearStopAckIfMatches(expected: PendingStopAck?): DirectorSyncState {
    // Compare-and-clear: a null expectation, or an ack that no longer equals the one read, leaves
    // the state untouched.
    if (expected == null || pendingStopAck != expected) {
        return this
    }
    return copy(pendingStopAck = null)
}

fun DirectorSyncState.clearCollectorAckIfMatches(expected: PendingAck?): DirectorSyncState {
    if (expected == null || collectorPendingAck != expected) {
        return this
    }
    return copy(collectorPendingAck = null)
}

fun DirectorSyncState.clearAdminAckIfMatches(expected: PendingAck?): DirectorSyncState {
    if (expected == null || adminPendingAck != expected) {
        return this
    }
    return copy(adminPendingAck = null)
}
