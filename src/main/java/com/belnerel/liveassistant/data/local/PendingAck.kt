/*
 * Value holder grouping event ids and the last event id with server, token, room and account
 * fields, all defaulting empty.
 */
package com.belnerel.liveassistant.data.local

data class PendingAck(
    val source: String = "",
    val configId: String = "",
    val lastEventId: String = "",
    val eventIds: List<String> = emptyList(),
    val serverUrl: String = "",
    val collectorToken: String = "",
    val liveRoomId: String = "",
    val accountId: String = ""
)
