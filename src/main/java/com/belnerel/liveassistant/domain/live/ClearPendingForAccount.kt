/*
 * Drops pending remote-control work for one account. Under the retrier's mutex, it resets the
 * persisted pending fields when they name that account. It then cancels the retry job only if that
 * job was started for the same account.
 */
package com.belnerel.liveassistant.domain.live

import android.content.Context
import com.belnerel.liveassistant.data.local.DirectorSyncStateStore
import kotlinx.coroutines.sync.withLock

internal suspend fun clearPendingForAccount(
    accountId: String,
    context: Context,
) {
    RemoteControlSyncRetrier.mutex.withLock {
        // A failed store update is swallowed, so the job check below still runs.
        runCatching {
            DirectorSyncStateStore(context).update { state ->
                if (state.pendingRemoteControlAccountId == accountId) {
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
        if (RemoteControlSyncRetrier.retryJob?.accountId == accountId) {
            RemoteControlSyncRetrier.retryJob?.job?.cancel()
            RemoteControlSyncRetrier.retryJob = null
        }
    }
}
