/*
 * Immutable value holder for a cache sync status reply, with counts, byte sizes and flags for one
 * config and device.
 */
package com.belnerel.liveassistant.data.remote.dto

/**
 * No range or consistency check links the counts or byte sizes here.
 */
data class BossCacheSyncStatusResponse(
    val configId: String,
    val deviceId: Int,
    val state: String,
    val cacheState: String,
    val cacheConfigId: String,
    val cachePackageVersion: String,
    val expectedCount: Int,
    val readyCount: Int,
    val failedCount: Int,
    val usedBytes: Long,
    val capacityBytes: Long,
    val packageVersion: String,
    val deviceSpaceInsufficient: Boolean,
    val updatedAt: String,
    val rawBody: String,
)
