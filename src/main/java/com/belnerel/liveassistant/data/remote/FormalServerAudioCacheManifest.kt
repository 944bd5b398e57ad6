/*
 * Describes one config's cached fixed audio: its entries, how many were expected and verified, and
 * whether it is complete.
 */
package com.belnerel.liveassistant.data.remote

data class FormalServerAudioCacheManifest(
    val localConfigId: String,
    val serverConfigId: String,
    val entries: List<FormalServerAudioCacheEntry>,
    val expectedCount: Int,
    val verifiedCount: Int,
    val complete: Boolean,
    val updatedAt: Long,
)
