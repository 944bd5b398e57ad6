package com.belnerel.liveassistant.domain.live

import com.belnerel.liveassistant.data.local.BossBackendSettings
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal fun postCloudEventAck(
    settings: BossBackendSettings,
    configId: String,
    eventIds: List<String>,
): Boolean {
    // Any exception, such as a bad URL, a timeout or a network error, yields false.
    return runCatching {
        val url = URL("${settings.baseUrl.trimEnd('/')}/integration/events/ack")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 5000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer ${settings.token}")
            setRequestProperty("X-App-Version-Code", "22590")
            if (configId == "*") {
                setRequestProperty("X-Director-Config-Id", "*")
            }
        }
        val body = JSONObject()
            .put("configId", configId)
            .put("eventIds", JSONArray(eventIds.take(100)))
        val lease = DanmakuPollingManager.leaseSnapshot()
        // Lease fields are added only while a lease is active.
        if (lease.active) {
            body.put("leaseEpoch", lease.leaseEpoch).put("leaseToken", lease.leaseToken)
        }
        conn.outputStream.bufferedWriter().use { it.write(body.toString()) }
        val code = conn.responseCode
        conn.disconnect()
        // Only a 2xx status counts as success; the response body is never read.
        code in 200..299
    }.getOrDefault(false)
}
