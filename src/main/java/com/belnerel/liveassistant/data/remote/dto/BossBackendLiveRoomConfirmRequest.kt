/*
 * Carries a resolution ID and consistency fingerprint, plus the device, config and session IDs.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendLiveRoomConfirmRequest(
    val resolutionId: String,
    val consistencyFingerprint: String,
    val deviceId: String,
    val configId: String,
    val sessionId: String,
)
