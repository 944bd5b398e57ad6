/*
 * Cancels the pending remote-control retry in two phases. While holding the retrier's mutex, it
 * reads the persisted pending operation id and cancels and drops the in-memory retry job. After
 * releasing the lock, it resets the persisted pending fields.
 */
package com.belnerel.liveassistant.domain.live

import android.content.Context
import com.belnerel.liveassistant.data.local.DirectorSyncStateStore
import kotlinx.coroutines.sync.withLock

internal suspend fun cancelPending(context: Context) {
    val pendingRemoteChangesStore = RemoteControlSyncRetrier.mutex.withLock {
        // A failed read yields an empty id, which skips the persisted reset below.
        val operationId = runCatching { DirectorSyncStateStore(context).state().pendingRemoteControlOperationId }.getOrDefault("")
        RemoteControlSyncRetrier.retryJob?.job?.cancel()
        RemoteControlSyncRetrier.retryJob = null
        operationId
    }
    // The store update runs outside the mutex, so the stored operation may have changed since it
    // was read. A blank id means nothing was pending.
    if (pendingRemoteChangesStore.isNotBlank()) {
        runCatching {
            DirectorSyncStateStore(context).update { state ->
                // Only clear the pending operation if it is still the one that was cancelled.
                if (state.pendingRemoteControlOperationId == pendingRemoteChangesStore) {
                    state.copy(
                        pendingRemoteControlSpeed = null,
                        pendingRemoteControlBaseRevision = 0L,
                        pendingRemoteControlRetryAt = 0L,
                        pendingRemoteControlAttempts = 0,
                        pendingRemoteControlOperationId = "",
                        pendingRemoteControlAccountId = "",
                    )
                } else {
                    state
                }
            }
        }
    }
}
