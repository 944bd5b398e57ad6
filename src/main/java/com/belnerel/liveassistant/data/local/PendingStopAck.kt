/*
 * Holds a pending stop-command acknowledgement, which counts as valid only when stopCommandId is
 * not blank.
 */
package com.belnerel.liveassistant.data.local

data class PendingStopAck(
    val stopCommandId: String = "",
    val leaseEpoch: Long = 0L,
    val leaseToken: String = "",
    val sessionId: String = ""
) {
    val valid: Boolean
        get() = stopCommandId.isNotBlank()
}
