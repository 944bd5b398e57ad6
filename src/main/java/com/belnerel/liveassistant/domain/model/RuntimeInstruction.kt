/*
 * Immutable record of one runtime instruction: its scoping ids, text, execution mode, lifecycle
 * status with timestamps, apply counters and claim fields. The companion object checks the trimmed
 * text length and builds new drafts. The derived flags read only status and mode.
 */
package com.belnerel.liveassistant.domain.model

import java.util.UUID

data class RuntimeInstruction(
    val instructionId: String = UUID.randomUUID().toString(),
    val configId: String = "",
    val deviceId: String = "",
    val liveSessionId: String = "",
    val instructionText: String = "",
    val executionMode: RuntimeInstructionMode = RuntimeInstructionMode.NEXT_REPLY,
    val status: RuntimeInstructionStatus = RuntimeInstructionStatus.DRAFT,
    val createdAt: Long = System.currentTimeMillis(),
    val activatedAt: Long = 0L,
    val expiresAt: Long = Long.MAX_VALUE,
    val clearedAt: Long = 0L,
    val appliedCount: Int = 0,
    val lastAppliedAt: Long = 0L,
    val failedReason: String = "",
    val source: String = "LOCAL_CUSTOMER_APP",
    val claimToken: String = "",
    val claimedAt: Long = 0L,
    val instructionVersion: Long = 0L
) {
    /**
     * Only the ACTIVE status counts; DRAFT or any other status yields false.
     */
    val isActive: Boolean get() = status == RuntimeInstructionStatus.ACTIVE
    val isPersistent: Boolean get() = executionMode == RuntimeInstructionMode.PERSISTENT
    val isNextReply: Boolean get() = executionMode == RuntimeInstructionMode.NEXT_REPLY

    companion object {
        const val MIN_LENGTH = 2
        const val MAX_LENGTH = 500

        fun isValid(text: String): Boolean {
            val trimmed = text.trim()
            // Whitespace is trimmed first, so "  a " has length 1 and fails, while "ok" passes and
            // empty text fails.
            return trimmed.length in MIN_LENGTH..MAX_LENGTH
        }

        fun createDraft(
            text: String,
            configId: String,
            deviceId: String,
            mode: RuntimeInstructionMode,
            sessionId: String = ""
        ): RuntimeInstruction {
            // Text is trimmed here but its length is not checked, since isValid is a separate
            // call.
            val trimmed = text.trim()
            // Other fields keep their defaults: createdAt is now, expiresAt is Long.MAX_VALUE, and
            // counters and version are zero.
            return RuntimeInstruction(
                instructionId = UUID.randomUUID().toString(),
                configId = configId,
                deviceId = deviceId,
                liveSessionId = sessionId,
                instructionText = trimmed,
                executionMode = mode,
                status = RuntimeInstructionStatus.DRAFT,
                source = "LOCAL_CUSTOMER_APP"
            )
        }
    }
}
