/*
 * Carries plan status, three Long character balances and clone-attempt counts; summary,
 * serviceActive, planStatus and rawBody must be supplied.
 */
package com.belnerel.liveassistant.data.remote.dto

/**
 * Omitted fields default to zero balances, mode "managed", false byok flags, empty dates and 5
 * total clone attempts.
 */
data class BossBackendEntitlementResponse(
    val summary: String,
    val serviceActive: Boolean,
    val planStatus: String,
    val fixedTtsCharsBalance: Long = 0,
    val liveRealtimeCharsBalance: Long = 0,
    val scriptCharsBalance: Long = 0,
    val mode: String = "managed",
    val byokReady: Boolean = false,
    val byokSuspended: Boolean = false,
    val apiKeyBound: Boolean = false,
    val serviceStartAt: String = "",
    val serviceEndAt: String = "",
    val cloneAttemptsTotal: Int = 5,
    val cloneAttemptsUsed: Int = 0,
    val rawBody: String
)
