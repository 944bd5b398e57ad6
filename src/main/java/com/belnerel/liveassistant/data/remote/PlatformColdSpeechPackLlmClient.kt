/*
 * Posts a JSON request to the platform's /v1/llm/cold-pack endpoint and turns the reply into a
 * PlatformColdSpeechPackResult. generate runs the blocking OkHttp call on the IO dispatcher.
 * Network errors, error statuses and replies that fail validation all come back as a failed
 * Result. The count is clamped to 5..100 when sent and again when the reply is checked, so both
 * steps agree.
 */
package com.belnerel.liveassistant.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class PlatformColdSpeechPackLlmClient {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    suspend fun generate(
        baseUrl: String,
        accessToken: String,
        requestId: String,
        liveType: String,
        baseRoleDescription: String,
        existingColdTexts: List<String>,
        count: Int = 50,
        rewritePercent: Int = 100
    ): Result<PlatformColdSpeechPackResult> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("liveType", liveType)
                .put("baseRoleDescription", baseRoleDescription)
                .put("existingColdTexts", JSONArray(existingColdTexts))
                .put("count", count.coerceIn(5, 100))
                .put("rewritePercent", rewritePercent.coerceIn(20, 100))
                .toString()
            val requestBuilder = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/v1/llm/cold-pack")
            // With a blank token, the request has no Authorization header at all.
            if (accessToken.isNotBlank()) {
                requestBuilder.addHeader("Authorization", "Bearer $accessToken")
            }
            // The idempotency key comes only from requestId, so reusing an id reuses the key.
            val request = requestBuilder
                .addHeader("X-Idempotency-Key", "cold-pack-$requestId")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A body that cannot be parsed becomes an empty object, so the error text and
                // fields fall back to defaults.
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                if (!response.isSuccessful) {
                    error(json.optString("error").ifBlank { "通义冷场话术包服务返回 ${response.code}" })
                }
                val arr = json.optJSONArray("coldSceneTexts")
                // A missing array gives an empty list, and entries that are blank after trimming
                // are dropped.
                val texts = List(arr?.length() ?: 0) { i -> arr?.optString(i)?.trim().orEmpty() }
                    .filter { it.isNotBlank() }
                // The reply passes only with exactly the clamped count of distinct texts; for
                // example, a count of 200 needs exactly 100.
                require(texts.size == count.coerceIn(5, 100) && texts.distinct().size == texts.size) {
                    "通义返回的冷场话术包不完整（应有 ${count.coerceIn(5, 100)} 条）。"
                }
                PlatformColdSpeechPackResult(
                    coldSceneTexts = texts,
                    model = json.optString("model", "qwen-turbo")
                )
            }
        }
    }
}
