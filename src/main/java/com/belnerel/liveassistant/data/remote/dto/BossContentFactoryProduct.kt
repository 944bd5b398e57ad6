/*
 * Holds one product's descriptive text fields as strings, price included, plus an enabled flag and
 * an integer sortOrder.
 */
package com.belnerel.liveassistant.data.remote.dto

/**
 * Data-class equality compares rawBody as well.
 */
data class BossContentFactoryProduct(
    val id: String,
    val name: String,
    val specModel: String,
    val price: String,
    val promotion: String,
    val sellingPoints: String,
    val usageScenario: String,
    val targetAudience: String,
    val logistics: String,
    val afterSale: String,
    val cautions: String,
    val forbiddenClaims: String,
    val extraFacts: String,
    val enabled: Boolean,
    val sortOrder: Int,
    val rawBody: String
)
