/*
 * Immutable comment-connector configuration; by default it is disabled, uses the manual simulator
 * and polls every 3 seconds.
 */
package com.belnerel.liveassistant.domain.live

/**
 * updatedAt is stamped at construction; copy() keeps the old stamp unless a new one is passed.
 */
data class LiveCommentConnectorSettings(
    val configId: String = "",
    val enabled: Boolean = false,
    val platform: String = "抖音",
    val liveRoomId: String = "",
    val mode: LiveCommentConnectMode = LiveCommentConnectMode.MANUAL_SIMULATOR,
    val serverUrl: String = "",
    val accessToken: String = "",
    val collectorToken: String = "",
    val useOwnServer: Boolean = false,
    val pollingSeconds: Int = 3,
    val autoProcess: Boolean = true,
    val maxBatchSize: Int = 50,
    val sinceEpochSeconds: Long = 0L,
    val lastStatusText: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
