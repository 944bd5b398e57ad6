/*
 * Holds pass and fail counts and an average score, each a whole Int.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossContentFactoryQualitySummary(
    val passed: Int,
    val failed: Int,
    val avgScore: Int,
)
