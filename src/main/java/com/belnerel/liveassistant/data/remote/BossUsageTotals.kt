/*
 * Groups three character totals, each held as a Long.
 */
package com.belnerel.liveassistant.data.remote

data class BossUsageTotals(
    val scriptChars: Long,
    val fixedTtsChars: Long,
    val liveRealtimeChars: Long
)
