/*
 * Derives a repeatable key that ties one instruction version to a specific request token, reply
 * request and session.
 */
package com.belnerel.liveassistant.domain.model

import java.security.MessageDigest

object RuntimeInstructionExecutionKey {

    // Hex-encoded SHA-256 of the "|"-joined identifying fields.
    fun build(
        instructionId: String,
        version: Long,
        requestToken: String,
        replyRequestId: String,
        sessionId: String
    ): String {
        // The version is rendered in decimal, and an empty field still keeps its separator, as in
        // "a|1||r|s".
        val raw = listOf(instructionId, version, requestToken, replyRequestId, sessionId).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(raw.toByteArray(Charsets.UTF_8))
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
}
