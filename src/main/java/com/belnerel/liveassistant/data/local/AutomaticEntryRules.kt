/*
 * Groups three strings, allowed, forbidden and summary, into one immutable value with data-class
 * equality.
 */
package com.belnerel.liveassistant.data.local

data class AutomaticEntryRules(
    val allowed: String,
    val forbidden: String,
    val summary: String,
)
