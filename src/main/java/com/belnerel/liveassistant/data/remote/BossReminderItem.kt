/*
 * Immutable reminder record holding an id, a message and a Long at value.
 */
package com.belnerel.liveassistant.data.remote

data class BossReminderItem(
    val id: String,
    val message: String,
    val at: Long,
)
