/*
 * Turns a gateway stop response body into a result carrying queue and device states plus the raw
 * text.
 */
package com.belnerel.liveassistant.data.remote.dto

import org.json.JSONObject

data class GatewayStopResult(
    val ok: Boolean = false,
    val queueState: String = "",
    val deviceState: String = "",
    val rawBody: String = ""
) {
    companion object {
        fun fromJson(bodyText: String): GatewayStopResult {
            // Unparseable input yields ok=false and empty states instead of throwing, the same as
            // the speak result.
            val json = runCatching { JSONObject(bodyText) }.getOrDefault(JSONObject())
            return GatewayStopResult(
                ok = json.optBoolean("ok", false),
                queueState = json.optString("queueState"),
                deviceState = json.optString("deviceState"),
                rawBody = bodyText
            )
        }
    }
}
