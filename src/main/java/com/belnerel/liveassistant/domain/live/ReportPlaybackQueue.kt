package com.belnerel.liveassistant.domain.live

import com.belnerel.liveassistant.data.local.BossBackendSettings
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun reportPlaybackQueue(backend: BossBackendSettings, payload: JSONObject): Result<Boolean> = runCatching {
    val url = backend.baseUrl.trimEnd('/') + "/account/director/queue"
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.connectTimeout = 4000
    conn.readTimeout = 4000
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    conn.setRequestProperty("Accept", "application/json")
    conn.setRequestProperty("Authorization", "Bearer ${backend.token}")
    conn.setRequestProperty("X-App-Version-Code", "22590")
    conn.outputStream.writer(Charsets.UTF_8).buffered().use { it.write(payload.toString()) }
    val code = conn.responseCode
    conn.disconnect()
    code in 200..299
}
