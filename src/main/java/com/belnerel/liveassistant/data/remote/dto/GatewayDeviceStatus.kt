/*
 * Turns a gateway device status JSON body into a flat data class. fromJson reads the top-level
 * fields and a nested currentTask object. Missing states fall back to OFFLINE and UNKNOWN, and the
 * original text is kept in rawBody.
 */
package com.belnerel.liveassistant.data.remote.dto

import org.json.JSONObject

data class GatewayDeviceStatus(
    val deviceId: String = "",
    val provider: String = "",
    val deviceState: String = "OFFLINE",
    val queueState: String = "UNKNOWN",
    val currentTaskType: String = "",
    val currentTaskState: String = "",
    val currentTaskText: String = "",
    val rawBody: String = ""
) {
    companion object {
        fun fromJson(bodyText: String): GatewayDeviceStatus {
            // Unparseable bodies fall back to an empty object so defaults apply
            val root = runCatching { JSONObject(bodyText) }.getOrDefault(JSONObject())
            // This is null when currentTask is absent or not an object, so all three task fields
            // become empty strings through orEmpty.
            val currentTask = root.optJSONObject("currentTask")
            // Example: a body of {"deviceId":"7"} gives deviceId "7", deviceState OFFLINE,
            // queueState UNKNOWN and empty task fields.
            return GatewayDeviceStatus(
                deviceId = root.optString("deviceId"),
                provider = root.optString("provider"),
                deviceState = root.optString("deviceState", "OFFLINE"),
                queueState = root.optString("queueState", "UNKNOWN"),
                currentTaskType = currentTask?.optString("type").orEmpty(),
                currentTaskState = currentTask?.optString("state").orEmpty(),
                currentTaskText = currentTask?.optString("text").orEmpty(),
                rawBody = bodyText
            )
        }
    }
}
