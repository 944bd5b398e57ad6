/*
 * Holds a speech pack snapshot: script and audio counts, byte sizes, device capacity limits,
 * per-category counts and sync item lists.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossSpeechPackResponse(
    val packId: String,
    val packVersion: String,
    val status: String,
    val totalScriptCount: Int,
    val audioReadyCount: Int,
    val missingAudioCount: Int,
    val totalBytes: Int,
    val cacheEligibleBytes: Int,
    val selectedForSyncCount: Int,
    val categoryDistribution: Map<String, Int>,
    val capacityBytes: Int,
    val maxItems: Int,
    val currentDeviceUsage: Long,
    val projectedPostSyncUsage: Int,
    val unsyncedCount: Int,
    val unsyncedItems: List<BossUnsyncedPackItem>,
    val selectedItemIds: List<String>,
    val rawBody: String
)
