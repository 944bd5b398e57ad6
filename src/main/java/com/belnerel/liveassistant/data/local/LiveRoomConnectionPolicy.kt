/*
 * Turns a collector's state string and data flag into a LiveRoomConnectionState, and decides
 * whether a room is ready.
 */
package com.belnerel.liveassistant.data.local

object LiveRoomConnectionPolicy {
    /**
     * CONNECTED without data becomes CONNECTING; any name valueOf rejects, e.g. "FOO", falls back
     * to INTERRUPTED.
     */
    fun fromCollector(state: String, dataConnected: Boolean): LiveRoomConnectionState =
        when {
            state == "CONNECTED" && dataConnected -> LiveRoomConnectionState.CONNECTED
            state == "CONNECTED" -> LiveRoomConnectionState.CONNECTING
            else -> runCatching { LiveRoomConnectionState.valueOf(state) }
                .getOrDefault(LiveRoomConnectionState.INTERRUPTED)
        }

    fun isReady(room: SetupRoom): Boolean =
        room.connectionState == LiveRoomConnectionState.CONNECTED &&
            room.collectorSessionId.isNotBlank() &&
            room.internalRoomId.isNotBlank() &&
            (room.lastHeartbeatAt > 0L || room.lastEventAt > 0L)
}
