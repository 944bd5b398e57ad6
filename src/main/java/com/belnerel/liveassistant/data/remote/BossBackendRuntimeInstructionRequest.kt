/*
 * Holds a runtime instruction in a form ready for JSON, with every field a string that defaults to
 * empty. fromInstruction copies a RuntimeInstruction plus a request token from the caller into it,
 * turning the execution mode, creation time and version into text. toJson then writes all nine
 * fields under keys that match the property names. Build the object with fromInstruction, then
 * call toJson to get the JSON object.
 */
package com.belnerel.liveassistant.data.remote

import com.belnerel.liveassistant.domain.model.RuntimeInstruction
import org.json.JSONObject

data class BossBackendRuntimeInstructionRequest(
    val instructionId: String = "",
    val instructionText: String = "",
    val executionMode: String = "",
    val configId: String = "",
    val deviceId: String = "",
    val liveSessionId: String = "",
    val createdAt: String = "",
    val requestToken: String = "",
    val instructionVersion: String = ""
) {
    /**
     * Every key is always written, so an empty field is sent as an empty string instead of being
     * left out. Each call builds a new JSONObject.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("instructionId", instructionId)
            put("instructionText", instructionText)
            put("executionMode", executionMode)
            put("configId", configId)
            put("deviceId", deviceId)
            put("liveSessionId", liveSessionId)
            put("createdAt", createdAt)
            put("requestToken", requestToken)
            put("instructionVersion", instructionVersion)
        }
    }

    companion object {
        /**
         * RuntimeInstruction has no request token, so the caller must supply one, and it is stored
         * unchanged.
         */
        fun fromInstruction(instruction: RuntimeInstruction, requestToken: String): BossBackendRuntimeInstructionRequest {
            return BossBackendRuntimeInstructionRequest(
                instructionId = instruction.instructionId,
                instructionText = instruction.instructionText,
                executionMode = instruction.executionMode.name,
                configId = instruction.configId,
                deviceId = instruction.deviceId,
                liveSessionId = instruction.liveSessionId,
                createdAt = instruction.createdAt.toString(),
                requestToken = requestToken,
                instructionVersion = instruction.instructionVersion.toString()
            )
        }
    }
}
