/*
 * Carries eight free-text role profile fields as input; each defaults to empty, so callers may
 * pass any subset.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossRoleProfileInput(
    val roleName: String = "",
    val roleDescription: String = "",
    val speakingStyle: String = "",
    val businessBackground: String = "",
    val productContext: String = "",
    val targetAudience: String = "",
    val factConstraints: String = "",
    val riskConstraints: String = ""
)
