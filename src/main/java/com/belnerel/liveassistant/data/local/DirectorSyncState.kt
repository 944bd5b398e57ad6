/*
 * Holds the director's sync snapshot as one immutable value: inbox items, pending
 * acknowledgements, a sequence cursor, the active session, and a pending remote-control speed
 * change with its retry bookkeeping.
 */
package com.belnerel.liveassistant.data.local

/**
 * Every field has a default, so the no-argument constructor gives an empty state with zeroed
 * counters; because all fields are val, an updated state must be built with copy().
 */
data class DirectorSyncState(
    val inboxItems: List<LiveCommentInboxItem> = emptyList(),
    val collectorPendingAck: PendingAck? = null,
    val adminPendingAck: PendingAck? = null,
    val pendingStopAck: PendingStopAck? = null,
    val afterSequence: Long = 0,
    val activeSessionId: String = "",
    val appliedRemoteControlRevision: Long = 0,
    val lastRemoteControlJson: String = "",
    val pendingRemoteControlSpeed: Float? = null,
    val pendingRemoteControlBaseRevision: Long = 0,
    val pendingRemoteControlRetryAt: Long = 0,
    val pendingRemoteControlAttempts: Int = 0,
    val pendingRemoteControlAccountId: String = "",
    val pendingRemoteControlOperationId: String = ""
)
