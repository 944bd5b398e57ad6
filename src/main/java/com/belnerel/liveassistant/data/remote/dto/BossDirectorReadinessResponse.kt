/*
 * Groups the readiness check booleans, the fixed audio ready and required counts, an overall
 * readyToStart flag, blockingReasons strings and a rawBody string.
 */
package com.belnerel.liveassistant.data.remote.dto

/**
 * Every property is required; none has a default.
 */
data class BossDirectorReadinessResponse(
    val accountValid: Boolean,
    val entitlementActive: Boolean,
    val deviceBoundToAccount: Boolean,
    val deviceOnline: Boolean,
    val configFormal: Boolean,
    val voiceSelected: Boolean,
    val fixedAudioReadyCount: Int,
    val fixedAudioRequiredCount: Int,
    val douyinConnected: Boolean,
    val endpointAvailable: Boolean,
    val readyToStart: Boolean,
    val blockingReasons: List<String>,
    val rawBody: String
)
