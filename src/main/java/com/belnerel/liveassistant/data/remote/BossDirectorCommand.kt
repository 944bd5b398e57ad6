/*
 * Pairs a command identifier and type string with a Long timestamp.
 */
package com.belnerel.liveassistant.data.remote

data class BossDirectorCommand(
    val id: String,
    val type: String,
    val at: Long,
)
