/*
 * Immutable holder for a config copy reply, pairing source and new config ids with copy results.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossConfigCopyResponse(
    val sourceConfigId: String,
    val configId: String,
    val customerId: String,
    val name: String,
    val copiedItems: Int,
    val copiedRoleProfile: Boolean,
    val note: String,
    val rawBody: String,
)
