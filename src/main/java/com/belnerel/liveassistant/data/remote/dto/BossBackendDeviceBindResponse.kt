/*
 * Holds the backend's reply to binding a device; deviceCredential defaults to an empty string.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendDeviceBindResponse(
    val deviceId: Int,
    val deviceCredential: String = "",
    val message: String,
    val rawBody: String
)
