/*
 * Holds a named customer profile draft with an id and update timestamp.
 */
package com.belnerel.liveassistant.data.local

data class CustomCustomerTemplate(
    val id: String,
    val name: String,
    val updatedAt: Long,
    val draft: CustomerProfileDraft,
)
