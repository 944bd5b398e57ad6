/*
 * Talks to a hosted gateway over HTTP, using the base URL and bearer token from ApiModeSettings,
 * for a connectivity check, a balance query, text generation for a director config, and speech
 * synthesis with voice preview. Each public method is a suspend function that switches to
 * Dispatchers.IO and returns a failed Result early when the base URL or token is blank. It wraps
 * the blocking call in runCatching, so HTTP errors and parse errors come back as Result.failure.
 * All requests share one OkHttpClient. Each response body is read to a string, a non-2xx status
 * becomes an IllegalStateException carrying the code and body, and a private parser turns the body
 * into the returned value.
 */
package com.belnerel.liveassistant.data.remote

import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 平台托管接口客户端：只使用平台网关地址和客户 token。
 */
class ManagedGatewayClient {
    /**
     * Shared by every call in this class. A call may take up to 20 seconds to connect, 60 seconds
     * to send its body and 300 seconds between reads of the response.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Sends an authenticated GET to /api/v1/ping. On success the text is a fixed success line
     * followed by whatever parseMessage extracts from the body.
     */
    suspend fun testConnection(settings: ApiModeSettings): Result<String> = withContext(Dispatchers.IO) {
        val baseUrl = settings.managedGatewayBaseUrl.trim().trimEnd(*charArrayOf())
        val token = settings.managedCustomerToken.trim()
        // Both checks run before runCatching, so a missing base URL or token fails without any
        // network call; every other public method repeats this pattern.
        if (baseUrl.isBlank()) return@withContext Result.failure(IllegalArgumentException(""))
        if (token.isBlank()) return@withContext Result.failure(IllegalArgumentException(""))

        runCatching {
            val request = Request.Builder()
                .url("$baseUrl/api/v1/ping")
                .get()
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .build()

            // execute() blocks the calling thread, which is why the method runs on Dispatchers.IO.
            // The use block closes the response even when the status check below throws.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // The body is read before the status check so the error message can include what
                // the server sent; a missing body becomes an empty string.
                if (!response.isSuccessful) {
                    throw IllegalStateException("${response.code} $text")
                }
                val message = parseMessage(text)
                "平台网关连接成功\n$message"
            }
        }
    }

    /**
     * Same flow as testConnection but against /api/v1/balance. The returned string is the summary
     * built by parseBalanceText, not the raw JSON.
     */
    suspend fun queryBalance(settings: ApiModeSettings): Result<String> = withContext(Dispatchers.IO) {
        val baseUrl = settings.managedGatewayBaseUrl.trim().trimEnd(*charArrayOf())
        val token = settings.managedCustomerToken.trim()
        if (baseUrl.isBlank()) return@withContext Result.failure(IllegalArgumentException(""))
        if (token.isBlank()) return@withContext Result.failure(IllegalArgumentException(""))

        runCatching {
            val request = Request.Builder()
                .url("$baseUrl/api/v1/balance")
                .get()
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw IllegalStateException("${response.code} $text")
                parseBalanceText(text)
            }
        }
    }


    /**
     * Posts a prompt to /api/v1/llm/generate with scene director_config and returns the generated
     * text. A blank modelName is sent as default.
     */
    suspend fun generateDirectorConfig(
        settings: ApiModeSettings,
        prompt: String,
        modelName: String,
        maxTokens: Int,
        temperature: Double
    ): Result<String> = withContext(Dispatchers.IO) {
        val baseUrl = settings.managedGatewayBaseUrl.trim().trimEnd(*charArrayOf())
        val token = settings.managedCustomerToken.trim()
        if (baseUrl.isBlank()) return@withContext Result.failure(IllegalArgumentException(""))
        if (token.isBlank()) return@withContext Result.failure(IllegalArgumentException(""))

        runCatching {
            // request_id is the current time in milliseconds, so two requests made in the same
            // millisecond share an id. The limit object forwards the cost and rate caps as the
            // text stored in settings, without converting them to numbers.
            val body = JSONObject()
                .put("request_id", System.currentTimeMillis().toString())
                .put("scene", "director_config")
                .put("model", modelName.ifBlank { "default" })
                .put("prompt", prompt)
                .put("max_tokens", maxTokens)
                .put("temperature", temperature)
                .put("limit", JSONObject()
                    .put("live_max_cost", settings.managedLiveMaxCostText)
                    .put("hourly_max_cost", settings.managedHourlyMaxCostText)
                    .put("ai_per_minute", settings.managedAiPerMinuteText)
                    .put("tts_chars_per_minute", settings.managedTtsCharsPerMinuteText)
                )
                .toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("$baseUrl/api/v1/llm/generate")
                .post(body)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException("平台托管大模型生成失败：HTTP ${response.code} $text")
                }
                // parseGeneratedContent falls back to the whole body when it finds no content
                // field. Because of that, this throw fires only when the body is empty or blank.
                parseGeneratedContent(text).takeIf { it.isNotBlank() }
                    ?: throw IllegalStateException("平台托管接口没有返回 content 字段：$text")
            }
        }
    }

    /**
     * Posts one TtsAudioTask to /api/v1/tts/generate. Each voice parameter comes from the task
     * unless it is blank, in which case the matching settings value is used; for example, a task
     * with a blank voiceId sends settings.voiceIdForTask.
     */
    suspend fun generateTtsAudio(
        settings: ApiModeSettings,
        task: TtsAudioTask
    ): Result<ManagedTtsAudioResult> = withContext(Dispatchers.IO) {
        val baseUrl = settings.managedGatewayBaseUrl.trim().trimEnd(*charArrayOf())
        val token = settings.managedCustomerToken.trim()
        if (baseUrl.isBlank()) return@withContext Result.failure(IllegalArgumentException(""))
        if (token.isBlank()) return@withContext Result.failure(IllegalArgumentException(""))

        runCatching {
            // Unlike the text-generation request, the limit object here carries only the TTS
            // character rate and the two cost caps, with no ai_per_minute.
            val body = JSONObject()
                .put("request_id", System.currentTimeMillis().toString())
                .put("task_id", task.id)
                .put("config_id", task.configId)
                .put("config_name", task.configName)
                .put("module_key", task.moduleKey)
                .put("module_title", task.moduleTitle)
                .put("text", task.text)
                .put("file_name", task.fileName)
                .put("provider", task.ttsProvider.ifBlank { settings.ttsProviderForTask })
                .put("voice_id", task.voiceId.ifBlank { settings.voiceIdForTask })
                .put("voice_name", task.voiceName.ifBlank { settings.voiceNameForTask })
                .put("speed", task.speed.ifBlank { settings.ttsSpeed })
                .put("volume", task.volume.ifBlank { settings.ttsVolume })
                .put("pitch", task.pitch.ifBlank { settings.ttsPitch })
                .put("format", task.audioFormat.ifBlank { settings.ttsFormat })
                .put("sample_rate", task.sampleRate.ifBlank { settings.ttsSampleRate })
                .put("limit", JSONObject()
                    .put("tts_chars_per_minute", settings.managedTtsCharsPerMinuteText)
                    .put("live_max_cost", settings.managedLiveMaxCostText)
                    .put("hourly_max_cost", settings.managedHourlyMaxCostText)
                )
                .toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("$baseUrl/api/v1/tts/generate")
                .post(body)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException("${response.code} $text")
                }
                // A result counts as usable when either an audio URL or a file path is present;
                // its character, charge and balance counts may still be zero.
                parseTtsAudioResult(text).takeIf { it.audioUrl.isNotBlank() || it.filePath.isNotBlank() }
                    ?: throw IllegalStateException("平台托管 TTS 接口没有返回 audio_url 或 file_path：$text")
            }
        }
    }

    /**
     * 音色试听：调用平台网关的 /api/v1/tts/preview，要求返回 audio_url 或 file_path。
     */
    suspend fun previewTtsVoice(
        settings: ApiModeSettings,
        text: String,
        provider: String,
        voiceId: String,
        voiceName: String,
        speed: String,
        volume: String,
        pitch: String,
        format: String,
        sampleRate: String
    ): Result<ManagedTtsAudioResult> = withContext(Dispatchers.IO) {
        val baseUrl = settings.managedGatewayBaseUrl.trim().trimEnd(*charArrayOf())
        val token = settings.managedCustomerToken.trim()
        if (baseUrl.isBlank()) return@withContext Result.failure(IllegalArgumentException(""))
        if (token.isBlank()) return@withContext Result.failure(IllegalArgumentException(""))
        // The preview text is checked after trimming and sent trimmed, so text made only of spaces
        // is rejected with a user-facing message before any request.
        if (text.trim().isBlank()) return@withContext Result.failure(IllegalArgumentException("请先填写试听文案"))

        runCatching {
            // Uses scene voice_preview and carries no task or config identifiers. Blank parameters
            // fall back to settings the same way as in generateTtsAudio.
            val body = JSONObject()
                .put("request_id", System.currentTimeMillis().toString())
                .put("scene", "voice_preview")
                .put("text", text.trim())
                .put("provider", provider.ifBlank { settings.ttsProviderForTask })
                .put("voice_id", voiceId.ifBlank { settings.voiceIdForTask })
                .put("voice_name", voiceName.ifBlank { settings.voiceNameForTask })
                .put("speed", speed.ifBlank { settings.ttsSpeed })
                .put("volume", volume.ifBlank { settings.ttsVolume })
                .put("pitch", pitch.ifBlank { settings.ttsPitch })
                .put("format", format.ifBlank { settings.ttsFormat })
                .put("sample_rate", sampleRate.ifBlank { settings.ttsSampleRate })
                .put("limit", JSONObject()
                    .put("tts_chars_per_minute", settings.managedTtsCharsPerMinuteText)
                    .put("live_max_cost", settings.managedLiveMaxCostText)
                    .put("hourly_max_cost", settings.managedHourlyMaxCostText)
                )
                .toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("$baseUrl/api/v1/tts/preview")
                .post(body)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException("${response.code} $text")
                }
                parseTtsAudioResult(text).takeIf { it.audioUrl.isNotBlank() || it.filePath.isNotBlank() }
                    ?: throw IllegalStateException("音色试听接口没有返回 audio_url 或 file_path：$text")
            }
        }
    }


    /**
     * Fields may sit at the top level or inside a data object, and the top level wins. pick treats
     * a blank top-level string as missing. pickInt uses Int.MIN_VALUE to mark an absent or
     * non-numeric key, so a top-level 0 is kept while a missing key falls through to data and then
     * to 0.
     */
    private fun parseTtsAudioResult(bodyText: String): ManagedTtsAudioResult {
        // Invalid JSON throws here, and the caller's runCatching turns it into a failed Result.
        val json = JSONObject(bodyText)
        val data = json.optJSONObject("data")
        // usage is looked up at the top level first, then inside data.
        val usage = json.optJSONObject("usage") ?: data?.optJSONObject("usage")
        fun pick(name: String): String = json.optString(name).ifBlank { data?.optString(name).orEmpty() }
        fun pickInt(name: String): Int = json.optInt(name, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
            ?: data?.optInt(name, 0) ?: 0
        // For text_chars and charged_points, a value of 0 or less is treated as unknown and
        // replaced by the usage object's value. For example, a top-level charged_points of 0 with
        // usage.charged_points of 12 yields 12. balance_points has no usage fallback.
        return ManagedTtsAudioResult(
            pick("audio_url"),
            pick("file_path"),
            pickInt("text_chars").takeIf { it > 0 } ?: usage?.optInt("text_chars", 0) ?: 0,
            pickInt("charged_points").takeIf { it > 0 } ?: usage?.optInt("charged_points", 0) ?: 0,
            pickInt("balance_points")
        )
    }
    /**
     * Takes the first non-blank of content at the top level, data.content, then message.content.
     * If none is found, or the body is not JSON, the raw body itself is returned as the content.
     */
    private fun parseGeneratedContent(bodyText: String): String {
        if (bodyText.isBlank()) return ""
        return try {
            val json = JSONObject(bodyText)
            json.optString("content").takeIf { it.isNotBlank() }
                ?: json.optJSONObject("data")?.optString("content")?.takeIf { it.isNotBlank() }
                ?: json.optJSONObject("message")?.optString("content")?.takeIf { it.isNotBlank() }
                ?: bodyText
        } catch (_: Exception) {
            bodyText
        }
    }

    /**
     * Returns a fixed note for a blank body, the message field or a default phrase for JSON, and
     * the raw body when it does not parse as JSON.
     */
    private fun parseMessage(bodyText: String): String {
        if (bodyText.isBlank()) return "服务端已响应，但没有返回详细信息。"
        return try {
            val json = JSONObject(bodyText)
            buildString {
                if (!json.optBoolean("", true)) append("not_ok")
                append(json.optString("message", "服务端已响应"))
            }
        } catch (_: Exception) {
            bodyText
        }
    }

    /**
     * Writes a fixed header, then one line for each non-blank field in the order customer, points,
     * amount with currency, status and message; the final trim drops the trailing newline. For
     * example, a body with balance_points 500 and status active yields the header, 500 and active
     * on three lines.
     */
    private fun parseBalanceText(bodyText: String): String {
        if (bodyText.isBlank()) return "余额接口已响应，但没有返回详细信息。"
        return try {
            val json = JSONObject(bodyText)
            val points = json.optString("balance_points")
            val amount = json.optString("balance_amount")
            val currency = json.optString("currency", "")
            val customer = json.optString("customer_name")
            val status = json.optString("status")
            val message = json.optString("message")
            buildString {
                append("余额查询成功")
                append('\n')
                if (customer.isNotBlank()) {
                    append(customer)
                    append('\n')
                }
                if (points.isNotBlank()) {
                    append(points)
                    append('\n')
                }
                if (amount.isNotBlank()) {
                    append("$amount $currency")
                    append('\n')
                }
                if (status.isNotBlank()) {
                    append(status)
                    append('\n')
                }
                if (message.isNotBlank()) {
                    append(message)
                }
            }.trim()
        } catch (_: Exception) {
            // A body that is not a JSON object is shown as it was received.
            bodyText
        }
    }
}
