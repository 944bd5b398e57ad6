/*
 * Live event kinds. The LiveEvent factories emit only the ROOM_, VIEWER_ and ONLINE_COUNT_CHANGED
 * values.
 */
package com.belnerel.liveassistant.domain.model

enum class LiveEventType {
    ENTER,
    COMMENT,
    LIKE,
    FOLLOW,
    STATS,
    SYSTEM,
    ROOM_CONNECTED,
    ROOM_DISCONNECTED,
    VIEWER_ENTER,
    VIEWER_FOLLOW,
    VIEWER_LIKE,
    VIEWER_COMMENT,
    ONLINE_COUNT_CHANGED
}
