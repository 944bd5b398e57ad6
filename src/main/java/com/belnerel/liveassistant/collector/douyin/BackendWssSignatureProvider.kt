/*
 * Asks the app's backend to sign an unsigned Douyin push WebSocket URL and returns the signature
 * as a plain string. The class is itself a (String) -> String function, so a collector can take it
 * as its signature source. Each call makes one blocking POST on the calling thread, through a
 * client shared by every instance.
 */
package com.belnerel.liveassistant.collector.douyin

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 由后端为抖音 push URL 签名：POST `<baseUrl>/integration/douyin/wss-signature`
 * `{"url": 无签名的 ws URL}`，返回 `{"signature": "…"}`。
 */
class BackendWssSignatureProvider(
    private val baseUrl: String,
    private val token: String,
) : (String) -> String {
    override fun invoke(wsUrl: String): String {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/integration/douyin/wss-signature")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(JSONObject().put("url", wsUrl).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The body is read before the status check; a non-2xx answer fails with only its HTTP
            // code, and the body text is dropped.
            check(response.isSuccessful) { "签名接口 HTTP ${response.code}" }
            // optString gives an empty string for a missing key, which the next check turns into a
            // failure.
            val signature = JSONObject(text).optString("signature")
            check(signature.isNotBlank()) { "签名为空" }
            return signature
        }
    }

    companion object {
        /**
         * Held in the companion, so all providers share one connection pool and the 10 s connect
         * and read timeouts.
         */
        private val http = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
