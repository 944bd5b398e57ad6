/*
 * Carries a health check's status, host, optional port and uptime, app name, version and raw
 * response body.
 */
package com.belnerel.liveassistant.data.remote

data class BossBackendHealthResponse(
    val ok: Boolean,
    val timestamp: String,
    val host: String,
    val port: Int?,
    val uptimeSeconds: Long?,
    val appName: String,
    val version: String,
    val rawBody: String
)
