/*
 * Holds one director runtime's state, device and live-session fields; defaults describe a stopped,
 * non-running runtime with no online device.
 */
package com.belnerel.liveassistant.data.remote.dto

data class DirectorRuntimeStatus(
    val directorId: String = "",
    val runtimeId: String? = null,
    val state: String = "STOPPED",
    val running: Boolean = false,
    val deviceId: Int? = null,
    val deviceOnline: Boolean = false,
    val liveSessionId: String? = null,
    val message: String = "",
    val rawBody: String = ""
)
