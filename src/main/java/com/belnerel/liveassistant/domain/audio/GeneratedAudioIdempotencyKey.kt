/*
 * Builds a deterministic idempotency key for generated reply audio: reply text and render settings
 * are hashed separately, then joined with session, request and instruction fields using '|' and
 * hashed again.
 */
package com.belnerel.liveassistant.domain.audio

import java.security.MessageDigest
import java.util.Locale

object GeneratedAudioIdempotencyKey {
    fun build(
        liveSessionId: String,
        replyRequestId: String,
        instructionId: String,
        instructionVersion: Long,
        replyText: String,
        voiceId: String,
        speed: Float,
        volume: Float,
        pitch: Float,
        provider: String,
    ): String {
        // Trimming makes replies that differ only in leading or trailing whitespace produce the
        // same key.
        val textHash = sha1(replyText.trim())
        // Two-decimal formatting with Locale.ROOT makes 1.004f and 1.0f both become "1.00", and a
        // device locale cannot change the decimal separator.
        val renderParamsHash = sha1(
            voiceId + "|" +
                "%.2f".format(Locale.ROOT, speed) + "|" +
                "%.2f".format(Locale.ROOT, volume) + "|" +
                "%.2f".format(Locale.ROOT, pitch) + "|" +
                provider
        )
        return sha1(
            liveSessionId + "|" +
                replyRequestId + "|" +
                instructionId + "|" +
                instructionVersion + "|" +
                textHash + "|" +
                renderParamsHash
        )
    }

    /**
     * Yields 40 lowercase hex characters, since every one of SHA-1's 20 bytes is formatted as two
     * digits.
     */
    fun sha1(input: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
