/*
 * Holds one ticket's package, price, store and rule texts as free-form strings plus quick tags;
 * every field defaults to empty, and a new instance gets a random UUID as ticketId unless one is
 * given.
 */
package com.belnerel.liveassistant.data.local

import java.util.UUID

data class SetupGrouponTicket(
    val ticketId: String = UUID.randomUUID().toString(),
    val packageName: String = "",
    val price: String = "",
    val marketPrice: String = "",
    val storeName: String = "",
    val applicableStores: String = "",
    val packageContent: String = "",
    val bookingRules: String = "",
    val redeemRules: String = "",
    val usageRules: String = "",
    val validPeriod: String = "",
    val afterSaleRules: String = "",
    val quickTags: List<String> = emptyList()
)
