package com.belnerel.liveassistant.data.remote

import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 平台音色试听客户端。
 * POST <baseUrl>/v1/tts/preview {voice,text,model} → WAV 音频字节。
 * 内置音色用 qwen3-tts-flash，克隆音色用 qwen3-tts-vc-2026-01-22。
 */
class PlatformTtsPreviewClient(
    private val baseUrl: String = "https://voice-platform.example",
    private val token: String = "",
) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    suspend fun preview(
        voice: String,
        text: String,
        model: String,
        requestId: String,
    ): Result<PlatformTtsPreviewAudio> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("voice", voice)
                .put("text", text)
                .put("model", model)
                .toString()
            // The same requestId always gives the same key, so a retried preview is not charged twice.
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/v1/tts/preview")
                .header("X-Idempotency-Key", "tts-preview-$requestId")
                .apply {
                    if (token.isNotBlank()) header("Authorization", "Bearer $token")
                }
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            http.newCall(request).execute().use { resp ->
                val bytes = resp.body?.bytes() ?: ByteArray(0)
                if (!resp.isSuccessful) {
                    val body = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrDefault(JSONObject())
                    error(body.optString("error").ifBlank { "试听服务返回 ${resp.code}" })
                }
                require(bytes.isNotEmpty()) { "试听服务没有返回音频。" }
                PlatformTtsPreviewAudio(bytes)
            }
        }
    }
}
