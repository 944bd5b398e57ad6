package com.belnerel.liveassistant.domain.model

/**
 * Mute overrides volume; 150 clamps to 1.0 and 40 gives 0.4.
 */
fun normalizedPlaybackGain(volumePercent: Int, muted: Boolean): Float {
    if (muted) return 0f
    return volumePercent.coerceIn(0, 100) / 100f
}
