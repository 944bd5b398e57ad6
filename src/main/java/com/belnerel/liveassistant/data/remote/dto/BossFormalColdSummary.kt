/*
 * Pairs a count of cold items with how many have audio ready.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossFormalColdSummary(
    val coldCount: Int,
    val audioReadyCount: Int
)
