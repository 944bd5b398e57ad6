/*
 * Parses a text-only reply JSON string into a flat value. Missing keys fall back to zero, false or
 * empty defaults. The two runtime instruction strings are normalised so that absent, null or blank
 * values all become Kotlin null.
 */
package com.belnerel.liveassistant.data.remote

import org.json.JSONObject

data class BossBackendTextOnlyReplyResponse(
    val taskId: Long = 0L,
    val replyText: String = "",
    val provider: String = "",
    val model: String = "",
    val inputChars: Int = 0,
    val outputChars: Int = 0,
    val cached: Boolean = false,
    val runtimeInstructionId: String? = null,
    val runtimeInstructionApplied: Boolean = false,
    val runtimeInstructionRequestToken: String? = null
) {
    companion object {
        /**
         * The JSONObject constructor throws JSONException when json is not valid JSON, but a
         * missing key never throws.
         */
        fun fromJson(json: String): BossBackendTextOnlyReplyResponse {
            val obj = JSONObject(json)
            return BossBackendTextOnlyReplyResponse(
                taskId = obj.optLong("taskId", 0L),
                replyText = obj.optString("replyText", ""),
                provider = obj.optString("provider", ""),
                model = obj.optString("model", ""),
                inputChars = obj.optInt("inputChars", 0),
                outputChars = obj.optInt("outputChars", 0),
                cached = obj.optBoolean("cached", false),
                runtimeInstructionId = (if (obj.isNull("runtimeInstructionId")) "" else obj.optString("runtimeInstructionId", "")).ifBlank { null },
                runtimeInstructionApplied = obj.optBoolean("runtimeInstructionApplied", false),
                runtimeInstructionRequestToken = (if (obj.isNull("runtimeInstructionRequestToken")) "" else obj.optString("runtimeInstructionRequestToken", "")).ifBlank { null }
            )
        }
    }
}
