/*
 * Holds reminder items plus an optional BossRemoteControl value.
 */
package com.belnerel.liveassistant.data.remote

data class BossAccountReminders(
    val reminders: List<BossReminderItem>,
    val remoteControl: BossRemoteControl? = null
)
