/*
 * Carries one product's facts for a content-factory request. Only name is required: the other
 * eleven text fields default to an empty string, and enabled defaults to true.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossContentFactoryProductRequest(
    val name: String,
    val specModel: String = "",
    val price: String = "",
    val promotion: String = "",
    val sellingPoints: String = "",
    val usageScenario: String = "",
    val targetAudience: String = "",
    val logistics: String = "",
    val afterSale: String = "",
    val cautions: String = "",
    val forbiddenClaims: String = "",
    val extraFacts: String = "",
    val enabled: Boolean = true,
)
