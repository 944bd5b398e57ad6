/*
 * Holds one saved generated configuration with its raw JSON and generation time.
 */
package com.belnerel.liveassistant.data.local

data class GeneratedConfigHistoryItem(
    val id: String,
    val configName: String,
    val roomName: String,
    val liveTypeText: String,
    val generatedAt: Long,
    val rawJson: String,
)
