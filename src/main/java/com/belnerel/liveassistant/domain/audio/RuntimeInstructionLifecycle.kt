/*
 * Declares the lifecycle steps for a runtime instruction, looked up by its id: claiming it for a
 * reply, confirming it was applied, releasing a claim, and plain lookup. Each step returns the
 * instruction, or null.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.RuntimeInstruction

interface RuntimeInstructionLifecycle {
    fun claimForReply(instructionId: String, requestToken: String): RuntimeInstruction?
    fun confirmPersistentApplied(instructionId: String, expectedVersion: Long): RuntimeInstruction?
    fun confirmApplied(instructionId: String, requestToken: String): RuntimeInstruction?
    fun releaseClaim(instructionId: String, requestToken: String, reason: String): RuntimeInstruction?
    fun findById(instructionId: String): RuntimeInstruction?
}
