/*
 * Represents one live-room event as a flat data class whose nullable fields are filled only for
 * the event types that use them, plus factory functions for the room and viewer types.
 */
package com.belnerel.liveassistant.domain.model

import java.util.UUID

/**
 * Unless passed in, eventId and rawEventId each get their own random UUID and timestamp takes the
 * construction time, so two events built from the same input still differ in those fields.
 */
data class LiveEvent(
    val eventId: String = UUID.randomUUID().toString(),
    val eventType: LiveEventType,
    val userName: String? = null,
    val content: String? = null,
    val likeCount: Int? = null,
    val onlineCount: Int? = null,
    val roomId: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val rawJson: String? = null,
    val userId: String = "",
    val count: Int = 0,
    val source: LiveEventSource = LiveEventSource.SIMULATOR,
    val rawEventId: String = UUID.randomUUID().toString()
) {
    /**
     * Each factory leaves source at its SIMULATOR default and rawJson null, and userId and roomId
     * stay empty strings unless they are passed.
     */
    companion object {
        fun roomConnected(roomId: String = "") = LiveEvent(
            eventType = LiveEventType.ROOM_CONNECTED,
            roomId = roomId
        )

        fun roomDisconnected(roomId: String = "") = LiveEvent(
            eventType = LiveEventType.ROOM_DISCONNECTED,
            roomId = roomId
        )

        fun viewerEnter(userName: String, userId: String = "", roomId: String = "") = LiveEvent(
            eventType = LiveEventType.VIEWER_ENTER,
            userName = userName,
            roomId = roomId,
            userId = userId
        )

        fun viewerFollow(userName: String, userId: String = "", roomId: String = "") = LiveEvent(
            eventType = LiveEventType.VIEWER_FOLLOW,
            userName = userName,
            roomId = roomId,
            userId = userId
        )

        /**
         * The like count goes into both likeCount and the generic count field, so readers of
         * either see the same number.
         */
        fun viewerLike(userName: String, count: Int, userId: String = "", roomId: String = "") = LiveEvent(
            eventType = LiveEventType.VIEWER_LIKE,
            userName = userName,
            likeCount = count,
            roomId = roomId,
            userId = userId,
            count = count
        )

        fun viewerComment(userName: String, content: String, userId: String = "", roomId: String = "") = LiveEvent(
            eventType = LiveEventType.VIEWER_COMMENT,
            userName = userName,
            content = content,
            roomId = roomId,
            userId = userId
        )

        /**
         * onlineCount and count both receive the new audience figure. userName stays null.
         */
        fun onlineCountChanged(count: Int, roomId: String = "") = LiveEvent(
            eventType = LiveEventType.ONLINE_COUNT_CHANGED,
            onlineCount = count,
            roomId = roomId,
            count = count
        )
    }
}
