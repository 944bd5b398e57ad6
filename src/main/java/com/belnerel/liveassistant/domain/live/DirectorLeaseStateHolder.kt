/*
 * Holds the process's current director lease as one immutable snapshot. Writers take a mutex and
 * swap the whole value, so conditional updates check and write as one step, while snapshot reads
 * the volatile field without locking. Every stored heartbeat interval is raised to at least 5s.
 */
package com.belnerel.liveassistant.domain.live

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.ranges.coerceAtLeast

internal object DirectorLeaseStateHolder {
    private val mutex = Mutex()

    /**
     * Volatile so lock-free snapshot readers see the latest swap.
     */
    @Volatile
    private var current: SessionLeaseState = SessionLeaseState()

    suspend fun replace(
        sessionId: String,
        leaseEpoch: Long,
        leaseToken: String,
        deviceId: String,
        heartbeatInMs: Long = 30_000L
    ) {
        mutex.withLock {
            current = SessionLeaseState(
                sessionId = sessionId,
                leaseEpoch = leaseEpoch,
                leaseToken = leaseToken,
                deviceId = deviceId,
                heartbeatInMs = heartbeatInMs.coerceAtLeast(5_000L)
            )
        }
    }

    suspend fun clear() {
        mutex.withLock {
            current = SessionLeaseState()
        }
    }

    /**
     * Clears only when current.matches the given session, epoch and token, so a stale stop cannot
     * wipe a newer lease; returns whether it cleared.
     */
    suspend fun clearIfMatches(
        sessionId: String,
        leaseEpoch: Long,
        leaseToken: String
    ): Boolean {
        return mutex.withLock {
            if (!current.matches(sessionId, leaseEpoch, leaseToken)) {
                false
            } else {
                current = SessionLeaseState()
                true
            }
        }
    }

    suspend fun refreshHeartbeatIntervalIfMatches(
        sessionId: String,
        leaseEpoch: Long,
        leaseToken: String,
        newIntervalMs: Long
    ): Boolean {
        return mutex.withLock {
            if (!current.matches(sessionId, leaseEpoch, leaseToken)) {
                false
            } else {
                current = current.copy(heartbeatInMs = newIntervalMs.coerceAtLeast(5_000L))
                true
            }
        }
    }

    fun snapshot(): SessionLeaseState = current
}
