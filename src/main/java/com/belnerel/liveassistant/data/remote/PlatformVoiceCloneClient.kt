/*
 * Sends recorded audio to a voice platform to create a cloned voice, and deletes cloned voices by
 * id, running each blocking HTTP call on the IO dispatcher. Both methods share one OkHttpClient
 * and send the account id header plus a bearer token when one is set. Each reads the reply as JSON
 * and returns errors as Result.failure instead of throwing. clone checks consent and audio size
 * before any network call, then maps the reply into PlatformClonedVoiceResult.
 */
package com.belnerel.liveassistant.data.remote

import java.net.URLEncoder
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
 * 平台统一音色克隆客户端。
 * 通过平台的 /v1/voices/clone 端点完成上传+克隆。
 */
class PlatformVoiceCloneClient(
    private val baseUrl: String = "https://voice-platform.example",
    private val token: String = "",
) {
    /**
     * Connect gives up after 15 seconds, but reads may wait 90 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    suspend fun clone(
        displayName: String,
        audioBytes: ByteArray,
        mimeType: String,
        consentConfirmed: Boolean,
        accountId: String,
    ): Result<PlatformClonedVoiceResult> = withContext(Dispatchers.IO) {
        // Failed require checks, HTTP errors and I/O exceptions all end up as Result.failure for
        // the caller.
        runCatching {
            require(consentConfirmed) { "请先确认已获得说话人的明确授权。" }
            // Accepts 1024 to 10,485,760 bytes inclusive, so a 500-byte recording is rejected here
            // as well.
            require(audioBytes.size in 1024..(10 * 1024 * 1024)) { "录音文件需小于 10MB。" }

            // The name is URL-encoded so that non-ASCII text can travel as a header value; spaces
            // become "+".
            val encodedName = URLEncoder.encode(displayName, "UTF-8")
            val request = Request.Builder()
                .url("${baseUrl.trimEnd(*charArrayOf())}/v1/voices/clone")
                .header("X-Voice-Name", encodedName)
                .header("X-Voice-Clone-Consent", "true")
                .header("X-Client-Account-Id", accountId)
                .apply {
                    // Without a token the request goes out with no Authorization header.
                    if (token.isNotBlank()) header("Authorization", "Bearer $token")
                }
                .post(audioBytes.toRequestBody(mimeType.toMediaType()))
                .build()

            // use closes the response once the body has been read.
            http.newCall(request).execute().use { resp ->
                val bodyText = resp.body?.string().orEmpty()
                // A body that is empty or not JSON becomes an empty object, so the optString calls
                // below return "".
                val body = runCatching { JSONObject(bodyText) }.getOrDefault(JSONObject())
                if (!resp.isSuccessful) {
                    // With no "error" field the message is just the status code, for example
                    // "500".
                    val msg = body.optString("error").ifBlank { "${resp.code}" }
                    error(msg)
                }
                val voiceId = body.optString("voiceId")
                require(voiceId.isNotBlank()) { "" }
                PlatformClonedVoiceResult(
                    voiceId = voiceId,
                    targetModel = body.optString("targetModel"),
                    fallbackMode = body.optBoolean("fallbackMode"),
                    fallbackReason = body.optString("fallbackReason"),
                )
            }
        }
    }

    /**
     * Sends the voice id as a JSON body and returns Unit on any 2xx reply.
     */
    suspend fun delete(voiceId: String, accountId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject().put("voiceId", voiceId).toString()
            val request = Request.Builder()
                .url("${baseUrl.trimEnd(*charArrayOf())}/v1/voices/delete")
                .header("X-Client-Account-Id", accountId)
                .apply {
                    if (token.isNotBlank()) header("Authorization", "Bearer $token")
                }
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            http.newCall(request).execute().use { resp ->
                val bodyText = resp.body?.string().orEmpty()
                val body = runCatching { JSONObject(bodyText) }.getOrDefault(JSONObject())
                if (!resp.isSuccessful) {
                    error(body.optString("error").ifBlank { "${resp.code}" })
                }
            }
        }
    }
}
