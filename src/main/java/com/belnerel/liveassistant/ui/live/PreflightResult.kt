package com.belnerel.liveassistant.ui.live

/**
 * Outcome of one preflight check.
 */
data class PreflightResult(
    val title: String,
    val detail: String,
    val passed: Boolean
)
