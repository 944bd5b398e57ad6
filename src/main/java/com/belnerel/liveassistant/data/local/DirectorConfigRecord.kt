/*
 * Holds one stored director configuration keyed by configId, bundling the DirectorConfig with its
 * setup profile, products, room, voice, lifecycle state, timestamps, and draft and migration
 * bookkeeping.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.DirectorConfig

/**
 * Only configId and config must be supplied. The other fields default to empty values, ACTIVE and
 * "NATIVE". createdAt and updatedAt each read the clock separately, so they can differ unless
 * passed in.
 */
data class DirectorConfigRecord(
    val configId: String,
    val config: DirectorConfig,
    val profile: SetupProfile = SetupProfile(),
    val products: List<SetupProduct> = emptyList(),
    val room: SetupRoom = SetupRoom(),
    val planVersion: String = "",
    val currentVoiceId: String = "",
    val lifecycle: DirectorConfigLifecycle = DirectorConfigLifecycle.ACTIVE,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val lastEditDraftId: String = "",
    val sourceDraftId: String = "",
    val legacyOriginalConfigId: String = "",
    val migrationStatus: String = "NATIVE",
    val legacyReference: String = "",
    val planSummary: DirectorPlanSummary = DirectorPlanSummary()
)
