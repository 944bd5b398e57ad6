package com.belnerel.liveassistant.ui.live

/**
 * True only when a request, a player and completed preparation all exist.
 */
internal fun canQueryMediaPlayerState(
    hasRequest: Boolean,
    hasPlayer: Boolean,
    prepared: Boolean,
): Boolean = hasRequest && hasPlayer && prepared
