/*
 * Stores a remote-control speed change as a pending retry and restarts the retry loop. It reads
 * the account id and clamps the speed. Under RemoteControlSyncRetrier.mutex it writes the pending
 * fields and detaches the current retry job. It then cancels that job, clears the conflict message
 * and calls runRetryLoop.
 */
package com.belnerel.liveassistant.domain.live

import android.content.Context
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorSyncStateStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

internal suspend fun scheduleRetry(
    context: Context,
    speed: Float,
    baseRevision: Long,
) {
    val accountId = runCatching {
        BossBackendSettingsStore(context).settingsFlow.first()
    }.getOrNull()?.accountId ?: ""
    // A failed or empty settings read leaves the id blank, so nothing is scheduled.
    if (accountId.isBlank()) return
    val sessionId = UUID.randomUUID().toString()
    // For example, 2.0 becomes 1.5 and 0.5 becomes 0.8.
    val safeSpeed = speed.coerceIn(0.8f, 1.5f)
    // Persist the retry intent and take over the running retry job under the same lock.
    val jobToCancel = RemoteControlSyncRetrier.mutex.withLock {
        // A failing store update is swallowed, and the old job is still detached below.
        runCatching {
            DirectorSyncStateStore(context).update { state ->
                state.copy(
                    pendingRemoteControlSpeed = safeSpeed,
                    pendingRemoteControlBaseRevision = baseRevision,
                    pendingRemoteControlRetryAt = System.currentTimeMillis() + RemoteControlSyncRetrier.backoffMs.first(),
                    pendingRemoteControlAttempts = 1,
                    pendingRemoteControlAccountId = accountId,
                    pendingRemoteControlOperationId = sessionId,
                )
            }
        }
        val job = RemoteControlSyncRetrier.retryJob
        RemoteControlSyncRetrier.retryJob = null
        job
    }
    jobToCancel?.job?.cancel()
    // Clear the previous conflict message.
    RemoteControlSyncRetrier._conflictMessage.value = null
    RemoteControlSyncRetrier.runRetryLoop(context)
}
