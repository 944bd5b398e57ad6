/*
 * Lease grant with an epoch, token and expiry, plus a 30_000 ms default heartbeat interval.
 */
package com.belnerel.liveassistant.data.remote

data class BossDirectorLeaseInfo(
    val leaseEpoch: Long,
    val leaseToken: String,
    val leaseExpiresAt: Long,
    val heartbeatInMs: Long = 30_000L,
)
