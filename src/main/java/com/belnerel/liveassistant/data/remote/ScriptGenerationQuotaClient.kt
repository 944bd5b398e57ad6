/*
 * Meters how many script characters may be generated, using bearer-authenticated JSON calls to a
 * backend quota service. quota reads the balance with a GET. reserve, commit and release POST to
 * sibling paths, and each call is keyed by one generationRequestId. A caller therefore reserves
 * before generating, then commits or releases that same id. Every call goes through request, which
 * runs on the IO dispatcher, wraps failures in Result, and passes the "data" object, or the whole
 * body, to a per-call parser.
 */
package com.belnerel.liveassistant.data.remote

import com.belnerel.liveassistant.domain.model.effectiveScriptGenerationCharacterCount
import com.belnerel.liveassistant.domain.model.normalizeScriptGenerationText

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class ScriptGenerationQuotaClient {
    /**
     * Timeouts limit a stalled backend to 10 s for connecting and 20 s for each read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun quota(baseUrl: String, token: String): Result<ScriptGenerationCharacterQuotaSnapshot> = request(
        baseUrl = baseUrl,
        token = token,
        path = "/quota/script-generation",
        body = null
    ) {
        // Missing numbers read as 0, and an absent remainingCharacters is derived: granted 1000,
        // used 300 and reserved 200 give 500.
        ScriptGenerationCharacterQuotaSnapshot(
            grantedCharacters = it.optInt("grantedCharacters"),
            usedCharacters = it.optInt("usedCharacters"),
            reservedCharacters = it.optInt("reservedCharacters"),
            remainingCharacters = it.optInt("remainingCharacters", it.optInt("grantedCharacters") - it.optInt("usedCharacters") - it.optInt("reservedCharacters"))
        )
    }

    suspend fun reserve(
        baseUrl: String,
        token: String,
        generationRequestId: String,
        text: String,
        configId: String,
        moduleType: String,
        entryId: String,
        sourceType: String,
        voiceConfigHash: String,
        qualityRepairOf: String = ""
    ): Result<ScriptGenerationReservation> {
        // Normalizing first means the emptiness check and the server both see the same text.
        val normalizedText = normalizeScriptGenerationText(text)
        // require throws before any network call, so empty text reaches the caller as an exception
        // rather than a failed Result.
        require(effectiveScriptGenerationCharacterCount(normalizedText) > 0) { "话术内容不能为空" }
        // The qualityRepair flag is derived from qualityRepairOf, so a blank value sends false.
        val body = JSONObject()
            .put("generationRequestId", generationRequestId)
            .put("text", normalizedText)
            .put("configId", configId)
            .put("moduleType", moduleType)
            .put("entryId", entryId)
            .put("sourceType", sourceType)
            .put("voiceConfigHash", voiceConfigHash)
            .put("qualityRepair", qualityRepairOf.isNotBlank())
            .put("qualityRepairOf", qualityRepairOf)
        return request(baseUrl, token, "/quota/script-generation/reserve", body) {
            ScriptGenerationReservation(
                generationRequestId = it.optString("generationRequestId"),
                effectiveCharacterCount = it.optInt("effectiveCharacterCount"),
                status = it.optString("status")
            )
        }
    }

    /**
     * The parser ignores the content, but a 2xx body must still parse as JSON or the Result fails.
     */
    suspend fun commit(baseUrl: String, token: String, generationRequestId: String): Result<Unit> = request(
        baseUrl = baseUrl,
        token = token,
        path = "/quota/script-generation/commit",
        body = JSONObject().put("generationRequestId", generationRequestId)
    ) {}

    suspend fun release(baseUrl: String, token: String, generationRequestId: String, failureReason: String): Result<Unit> = request(
        baseUrl = baseUrl,
        token = token,
        path = "/quota/script-generation/release",
        body = JSONObject().put("generationRequestId", generationRequestId).put("failureReason", failureReason)
    ) {}

    private suspend fun <T> request(
        baseUrl: String,
        token: String,
        path: String,
        body: JSONObject?,
        parser: (JSONObject) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        // Network errors, JSON parse errors and the error() calls below all become Result.failure.
        runCatching {
            val builder = Request.Builder()
                .url(BackendConnectionDiagnostics.normalizeApiBaseUrl(baseUrl) + path)
                .addHeader("Authorization", "Bearer ${token.trim()}")
                .addHeader("Accept", "application/json")
            // A null body selects GET, and any other body is POSTed as UTF-8 JSON.
            if (body == null) {
                builder.get()
            } else {
                builder.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
            // use closes the response even when an error is thrown.
            http.newCall(builder.build()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Error bodies need not be JSON, so a parse failure yields null instead of
                    // hiding the HTTP status.
                    val json = runCatching { JSONObject(raw) }.getOrNull()
                    // The error code may sit at the top level or under "response".
                    val code = json?.optString("code").orEmpty().ifBlank {
                        json?.optJSONObject("response")?.optString("code").orEmpty()
                    }
                    // The raw substring match also detects the code when it is nested elsewhere or
                    // the body is not JSON.
                    if (code == "SCRIPT_GENERATION_CHARACTER_QUOTA_INSUFFICIENT" || raw.contains("SCRIPT_GENERATION_CHARACTER_QUOTA_INSUFFICIENT")) {
                        error("可生成话术字数不足，请联系管理员增加额度。")
                    }
                    error("请求话术生成额度失败（HTTP ${response.code}）")
                }
                val json = JSONObject(raw)
                // Unwraps an envelope: {"data":{...}} passes the inner object, and a flat body
                // passes whole.
                val data = json.optJSONObject("data") ?: json
                parser(data)
            }
        }
    }
}
