/*
 * Holds a live session's ids, playback endpoint, status, playback permission flags and cache
 * progress counters together with a rawBody string.
 */
package com.belnerel.liveassistant.data.remote.dto

/**
 * Only the cache fields have defaults (empty state, zero counts and bytes), so a constructor call
 * may leave them out.
 */
data class BossDirectorLiveSessionResponse(
    val liveSessionId: String,
    val accountId: String,
    val customerId: String,
    val configId: String,
    val deviceId: Int,
    val activePlaybackEndpoint: String,
    val status: String,
    val cachePackageVersion: String,
    val androidForegroundPlaybackRequired: Boolean,
    val androidPlaybackAllowed: Boolean,
    val hardwarePlaybackAllowed: Boolean,
    val cacheState: String = "",
    val cacheExpectedCount: Int = 0,
    val cacheReadyCount: Int = 0,
    val cacheFailedCount: Int = 0,
    val cacheUsedBytes: Long = 0L,
    val rawBody: String
)
