/*
 * Holds one day's character counts in three usage categories, keyed by a date string.
 */
package com.belnerel.liveassistant.data.remote

data class BossDailyUsage(
    val date: String,
    val scriptChars: Long,
    val fixedTtsChars: Long,
    val liveRealtimeChars: Long,
)
