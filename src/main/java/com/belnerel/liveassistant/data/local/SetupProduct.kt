/*
 * Describes one product; omitting productId gives each new instance its own random UUID string.
 */
package com.belnerel.liveassistant.data.local

import java.util.UUID

data class SetupProduct(
    val productId: String = UUID.randomUUID().toString(),
    val name: String = "",
    val linkNo: String = "",
    val priceSpec: String = "",
    val sellingPoints: String = "",
    val afterSaleAndShipping: String = ""
)
