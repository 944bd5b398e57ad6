/*
 * Immutable value holder for a platform contract reply, with its identifiers, provider settings,
 * two flags and status text kept beside the rawBody string.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossAiPlatformContractResponse(
    val contractVersion: String,
    val command: String,
    val accountId: Int,
    val deviceId: Int,
    val provider: String,
    val firmwareProvider: String,
    val persistAndReboot: Boolean,
    val onlyOneActiveProvider: Boolean,
    val deviceRuntimeStatus: String,
    val note: String,
    val rawBody: String
)
