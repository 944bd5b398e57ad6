/*
 * Keeps an in-memory, capped log of live events as StateFlows. It drops repeats by raw event ID
 * and sets the room connection state from connect and disconnect events. accept feeds events in,
 * and clearAll empties the log, the ID set and the duplicate counter.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.LiveEvent
import com.belnerel.liveassistant.domain.model.LiveEventType
import com.belnerel.liveassistant.domain.model.LiveRoomConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LiveEventRepository {
    private val _connectionState = MutableStateFlow(LiveRoomConnectionState.DISCONNECTED)
    val connectionState: StateFlow<LiveRoomConnectionState> = _connectionState.asStateFlow()

    private val _events = MutableStateFlow<List<LiveEvent>>(emptyList())
    val events: StateFlow<List<LiveEvent>> = _events.asStateFlow()
    /**
     * Holds the ID of every accepted event and is never trimmed, so an ID stays a duplicate until
     * clearAll.
     */
    private val rawEventIds = mutableSetOf<String>()
    private val maxEvents = 200
    val maxUiDisplay = 20
    private val _duplicateIgnoredCount = MutableStateFlow(0)
    val duplicateIgnoredCount: StateFlow<Int> = _duplicateIgnoredCount.asStateFlow()

    /**
     * A seen raw ID bumps the duplicate counter and returns false; otherwise the event is appended
     * and true is returned.
     */
    fun accept(event: LiveEvent): Boolean {
        if (event.rawEventId in rawEventIds) {
            _duplicateIgnoredCount.value += 1
            return false
        }
        rawEventIds += event.rawEventId
        val updated = _events.value + event
        // Keeps only the newest maxEvents: with 201 entries, drop(1) removes the oldest.
        _events.value = if (updated.size > maxEvents) updated.drop(updated.size - maxEvents) else updated
        when (event.eventType) {
            LiveEventType.ROOM_CONNECTED -> _connectionState.value = LiveRoomConnectionState.CONNECTED
            LiveEventType.ROOM_DISCONNECTED -> _connectionState.value = LiveRoomConnectionState.DISCONNECTED
            else -> Unit
        }
        return true
    }

    fun clearAll() {
        _events.value = emptyList()
        rawEventIds.clear()
        _duplicateIgnoredCount.value = 0
    }
}
