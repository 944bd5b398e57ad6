/*
 * Describes a voice setup and reduces it to one normalized key, so two signatures can join only
 * when their trimmed, case-adjusted and clamped settings match exactly.
 */
package com.belnerel.liveassistant.domain.audio

data class VoiceSignature(
    val providerId: String,
    val voiceId: String,
    val styleId: String = "",
    val rate: Float = 1f,
    val pitch: Float = 1f,
    val sampleRateHz: Int = 24_000,
    val audioFormat: String = "pcm_s16le"
) {
    /**
     * Out-of-range values clamp before joining, so a rate of 3.0 and a rate of 2.0 both become 2.0
     * and give equal keys.
     */
    val stableKey: String = listOf(
        providerId.trim(),
        voiceId.trim(),
        styleId.trim(),
        rate.coerceIn(0.5f, 2.0f),
        pitch.coerceIn(0.5f, 2.0f),
        sampleRateHz.coerceIn(8_000, 48_000),
        audioFormat.trim().lowercase()
    ).joinToString("|")

    fun canJoin(other: VoiceSignature?): Boolean {
        return other != null && stableKey == other.stableKey
    }
}
