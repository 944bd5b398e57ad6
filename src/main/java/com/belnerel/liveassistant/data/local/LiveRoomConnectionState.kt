/*
 * Room connection phases; LiveRoomConnectionPolicy matches collector state strings to these names
 * exactly.
 */
package com.belnerel.liveassistant.data.local

enum class LiveRoomConnectionState {
    DISCONNECTED,
    RESOLVING,
    AWAITING_CONFIRMATION,
    CONNECTING,
    CONNECTED,
    INTERRUPTED,
    RECONNECTING,
    LIVE_ENDED,
    RESOLVE_FAILED,
}
