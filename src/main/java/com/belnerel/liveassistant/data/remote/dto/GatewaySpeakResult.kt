/*
 * Parses a gateway speak response body into a typed result, keeping the raw text alongside the
 * extracted fields.
 */
package com.belnerel.liveassistant.data.remote.dto

import org.json.JSONObject

data class GatewaySpeakResult(
    val ok: Boolean = false,
    val accepted: Boolean = false,
    val taskId: String = "",
    val type: String = "",
    val provider: String = "",
    val status: String = "",
    val rawBody: String = ""
) {
    companion object {
        fun fromJson(bodyText: String): GatewaySpeakResult {
            // A malformed or empty body falls back to an empty JSONObject, so every field takes
            // its default (false or empty string) while rawBody still holds the original text.
            val json = runCatching { JSONObject(bodyText) }.getOrDefault(JSONObject())
            return GatewaySpeakResult(
                ok = json.optBoolean("ok", false),
                accepted = json.optBoolean("accepted", false),
                taskId = json.optString("taskId"),
                type = json.optString("type"),
                provider = json.optString("provider"),
                status = json.optString("status"),
                rawBody = bodyText
            )
        }
    }
}
