/*
 * Heartbeat result carrying a list of commands; omitted fields default to zero expiry, a 30_000 ms
 * interval and no remote control.
 */
package com.belnerel.liveassistant.data.remote

data class BossDirectorLeaseHeartbeat(
    val ok: Boolean,
    val commands: List<BossDirectorCommand>,
    val leaseExpiresAt: Long = 0L,
    val heartbeatInMs: Long = 30_000L,
    val remoteControl: BossRemoteControl? = null,
)
