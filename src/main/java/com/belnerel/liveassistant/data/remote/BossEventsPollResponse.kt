/*
 * Poll result bundling events as raw JSON text, an optional director command, a heartbeat interval
 * and a max sequence number.
 */
package com.belnerel.liveassistant.data.remote

data class BossEventsPollResponse(
    val eventsJson: String,
    val directorCommand: BossDirectorCommand?,
    val heartbeatInMs: Long,
    val maxSequence: Long,
    val remoteControl: BossRemoteControl? = null,
)
