/*
 * Helpers around a runtime instruction: a validity check against the current config, device,
 * session and clock, a flat string payload that also carries the request token, and a short log
 * summary.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.RuntimeInstruction

object RuntimeInstructionContextBuilder {
    fun isValidForContext(
        instruction: RuntimeInstruction,
        configId: String,
        deviceId: String,
        sessionId: String
    ): Boolean {
        if (!instruction.isActive) return false
        if (instruction.configId != configId) return false
        if (instruction.deviceId != deviceId) return false
        // If either session id is blank, the session match is skipped, so an instruction with no
        // session fits any session of the same config and device.
        if (sessionId.isNotBlank() && instruction.liveSessionId.isNotBlank() && instruction.liveSessionId != sessionId) return false
        // expiresAt is compared to wall-clock milliseconds, so a value equal to now already counts
        // as expired.
        return System.currentTimeMillis() < instruction.expiresAt
    }

    fun buildPayload(
        instruction: RuntimeInstruction,
        requestToken: String
    ): Map<String, String> = mapOf(
        "instructionId" to instruction.instructionId,
        "instructionText" to instruction.instructionText,
        "executionMode" to instruction.executionMode.name,
        "configId" to instruction.configId,
        "deviceId" to instruction.deviceId,
        "liveSessionId" to instruction.liveSessionId,
        "createdAt" to instruction.createdAt.toString(),
        "requestToken" to requestToken
    )

    /**
     * takeLast(8) keeps ids short, and shorter ids are shown whole.
     */
    fun debugSummary(instruction: RuntimeInstruction): String =
        "id=${instruction.instructionId.takeLast(8)} " +
            "cfg=${instruction.configId.takeLast(8)} " +
            "mode=${instruction.executionMode.name} " +
            "cnt=${instruction.appliedCount}"
}
