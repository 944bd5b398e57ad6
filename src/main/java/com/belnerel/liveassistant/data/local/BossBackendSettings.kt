/*
 * Immutable value of backend and device settings; every field has a default, so
 * BossBackendSettings() needs no arguments.
 */
package com.belnerel.liveassistant.data.local

data class BossBackendSettings(
    val baseUrl: String = "",
    val token: String = "",
    val accountId: String = "",
    val username: String = "",
    val androidId: String = "",
    val deviceBound: Boolean = false,
    val backendDeviceId: Int? = null,
)
