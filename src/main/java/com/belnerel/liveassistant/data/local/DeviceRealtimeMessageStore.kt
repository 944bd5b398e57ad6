/*
 * Keeps an in-memory, newest-last list of timestamped messages, capped at MAX_ITEMS and published
 * through a StateFlow.
 */
package com.belnerel.liveassistant.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class DeviceRealtimeMessageStore {
    private val _messages = MutableStateFlow<List<DeviceRealtimeMessage>>(emptyList())
    val messages: Flow<List<DeviceRealtimeMessage>> = _messages
    private var nextId = 1L

    fun append(text: String) {
        // Ids keep rising after trimming or clear. Appending the 151st message drops the oldest
        // one.
        _messages.value = (_messages.value + DeviceRealtimeMessage(nextId++, System.currentTimeMillis(), text))
            .takeLast(MAX_ITEMS)
    }

    fun clear() {
        _messages.value = emptyList()
    }

    companion object {
        const val MAX_ITEMS = 150
    }
}
