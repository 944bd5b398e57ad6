/*
 * Carries one device's playback status for a broadcast, and failureReason may be omitted.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendAdminBroadcastStatusRequest(
    val broadcastId: Long,
    val deviceId: String,
    val playbackStatus: String,
    val failureReason: String = "",
    val adminToken: String
)
