/*
 * Holds one generation result as read-only values: ids, status, per-outcome counts, character
 * stats, category tallies, risk items and quality summary.
 */
package com.belnerel.liveassistant.data.remote.dto

/**
 * Generated equality and copy also cover rawBody.
 */
data class BossContentFactoryGenerateResponse(
    val batchId: String,
    val generationRequestId: String,
    val status: String,
    val generated: Int,
    val deduped: Int,
    val risk: Int,
    val failed: Int,
    val avgChars: Int,
    val maxChars: Int,
    val categories: Map<String, Int>,
    val riskItems: List<BossContentFactoryRiskItem>,
    val provider: String,
    val model: String,
    val quality: BossContentFactoryQualitySummary,
    val rawBody: String
)
