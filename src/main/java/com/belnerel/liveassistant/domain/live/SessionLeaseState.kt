/*
 * Holds a session lease, which counts as active only with a non-blank token and a positive epoch.
 */
package com.belnerel.liveassistant.domain.live

data class SessionLeaseState(
    val sessionId: String = "",
    val leaseEpoch: Long = 0L,
    val leaseToken: String = "",
    val deviceId: String = "",
    val heartbeatInMs: Long = 30_000L,
) {
    val active: Boolean
        get() = leaseToken.isNotBlank() && leaseEpoch > 0L

    /**
     * Compares session id, epoch and token exactly, and ignores deviceId and heartbeatInMs.
     */
    fun matches(sessionId: String, leaseEpoch: Long, leaseToken: String): Boolean =
        this.sessionId == sessionId &&
            this.leaseEpoch == leaseEpoch &&
            this.leaseToken == leaseToken
}
