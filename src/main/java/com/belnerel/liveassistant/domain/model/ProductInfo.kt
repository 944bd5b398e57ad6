/*
 * Immutable data holder for one product's listing fields, all kept as plain strings.
 */
package com.belnerel.liveassistant.domain.model

data class ProductInfo(
    val id: String,
    val linkNo: String,
    val name: String,
    val price: String,
    val spec: String,
    val sellingPoints: String,
    val targetUsers: String,
    val afterSale: String,
    val shipping: String
)
