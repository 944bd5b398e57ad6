package com.belnerel.liveassistant.data.remote.dto

/**
 * One director config the account owns on the backend, as listed there.
 */
data class BossDirectorConfigSummary(
    val id: String,
    val name: String = "",
)
