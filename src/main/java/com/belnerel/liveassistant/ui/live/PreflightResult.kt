package com.belnerel.liveassistant.ui.live

/**
 * Outcome of one preflight check. It is private, so it is visible only within this file.
 */
private data class PreflightResult(
    val title: String,
    val detail: String,
    val passed: Boolean
)
