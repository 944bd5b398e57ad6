/*
 * Bundles a start time, per-key counts and entries, all defaulting to zero or empty.
 */
package com.belnerel.liveassistant.data.remote

data class BossLiveLogsResult(
    val startedAt: Long = 0L,
    val summary: Map<String, Int> = emptyMap(),
    val entries: List<BossLiveLogEntry> = emptyList(),
)
