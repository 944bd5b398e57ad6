/*
 * Builds a fixed-length SHA-256 hex fingerprint from eight voice settings, so that equal settings
 * always give the same string.
 */
package com.belnerel.liveassistant.domain.tts

import java.security.MessageDigest
import java.util.Locale

object TtsVoiceConfigFingerprint {
    fun create(
        provider: String,
        voiceId: String,
        speaker: String,
        speed: String,
        volume: String,
        pitch: String,
        audioFormat: String,
        sampleRate: String,
    ): String {
        // Trimming and lowercasing make " Alloy" and "alloy" produce the same hash.
        val source = listOf(provider, voiceId, speaker, speed, volume, pitch, audioFormat, sampleRate)
            .joinToString("|") { it.trim().lowercase(Locale.ROOT) }
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
        // The 32 digest bytes become 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
