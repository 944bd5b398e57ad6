/*
 * Pairs a preflight outcome with a suggestion text.
 */
package com.belnerel.liveassistant.ui.live

data class LivePreflightReport(
    val status: LivePreflightStatus,
    val suggestion: String
)
