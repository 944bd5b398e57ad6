package com.belnerel.liveassistant.data.remote.dto

/**
 * Ids of the milestone and Skill config built from a config's product data.
 */
data class BossContentArtifactsResponse(
    val milestoneId: String,
    val skillConfigId: String,
    val rawBody: String,
)
