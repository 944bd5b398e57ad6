package com.belnerel.liveassistant.domain.live

import android.util.Log
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun reportDirectorEvent(
    backend: BossBackendSettings,
    type: String,
    sessionId: String,
    currentConfigId: String,
    basic: DirectorBasicSettings?,
): Boolean = runCatching {
    val url = backend.baseUrl.trimEnd('/') + "/account/director-event"
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.connectTimeout = 5000
    conn.readTimeout = 5000
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    conn.setRequestProperty("Accept", "application/json")
    conn.setRequestProperty("Authorization", "Bearer ${backend.token}")
    conn.setRequestProperty("X-App-Version-Code", "22590")
    val body = JSONObject()
        .put("type", type)
        .put("accountId", backend.accountId.orEmpty())
        .put("sessionId", sessionId)
        .put("configId", currentConfigId)
        .put("liveRoomId", basic?.liveRoomId.orEmpty())
        .put("roomUrl", basic?.liveRoomCanonicalUrl ?: basic?.liveRoomShareUrl.orEmpty())
    DanmakuPollingManager.leaseSnapshot().let { lease ->
        if (lease.active) body.put("leaseEpoch", lease.leaseEpoch).put("leaseToken", lease.leaseToken)
    }
    conn.outputStream.writer(Charsets.UTF_8).buffered().use { it.write(body.toString()) }
    val code = conn.responseCode
    Log.i(
        "BossDanmaku",
        "director-event: type=$type session=$sessionId cfg=$currentConfigId room=${basic?.liveRoomId} code=$code",
    )
    conn.disconnect()
    code in 200..299
}.getOrDefault(false)
