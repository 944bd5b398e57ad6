/*
 * Describes one product; only name is required, and every other field defaults to an empty string.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendDirectorConfigProduct(
    val name: String,
    val linkNo: String = "",
    val price: String = "",
    val spec: String = "",
    val sellingPoints: String = "",
    val targetUsers: String = "",
    val afterSale: String = "",
    val shipping: String = ""
)
