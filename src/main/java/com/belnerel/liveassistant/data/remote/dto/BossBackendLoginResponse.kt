/*
 * Carries a login result; only token, accountId and rawBody lack defaults and must be supplied.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendLoginResponse(
    val token: String,
    val accountId: String,
    val rawBody: String,
    val message: String = "",
    val username: String = "",
)
