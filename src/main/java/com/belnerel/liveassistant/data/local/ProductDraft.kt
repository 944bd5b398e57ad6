/*
 * Holds a product's form fields as raw text, with every field defaulting to an empty string.
 */
package com.belnerel.liveassistant.data.local

data class ProductDraft(
    val name: String = "",
    val linkNo: String = "",
    val price: String = "",
    val spec: String = "",
    val sellingPoints: String = "",
    val targetUsers: String = "",
    val afterSale: String = "",
    val shipping: String = ""
)
