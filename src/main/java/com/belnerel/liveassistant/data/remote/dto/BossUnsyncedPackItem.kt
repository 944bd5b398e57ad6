/*
 * Pairs a script item ID with a category and a reason string.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossUnsyncedPackItem(
    val scriptItemId: String,
    val category: String,
    val reason: String
)
