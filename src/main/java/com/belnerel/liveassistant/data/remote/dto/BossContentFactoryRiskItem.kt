/*
 * Ties one flagged text, its category and a risk reason to a script item id.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossContentFactoryRiskItem(
    val scriptItemId: String,
    val category: String,
    val text: String,
    val riskReason: String,
)
