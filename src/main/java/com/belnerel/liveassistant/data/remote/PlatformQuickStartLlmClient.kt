/*
 * Builds a JSON request from a live type, a role description, seven template lists and a reference
 * script, posts it to a quick-start scripts endpoint, and checks the generated reply before
 * turning it into a PlatformQuickStartLlmResult. The whole call runs on the IO dispatcher inside
 * runCatching, so network errors, non-success statuses and incomplete replies all come back as a
 * failed Result instead of a thrown exception. The shared OkHttpClient is the only state kept
 * between calls.
 */
package com.belnerel.liveassistant.data.remote

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class PlatformQuickStartLlmClient {

    /**
     * A response that sends nothing for 90 seconds makes execute throw, which runCatching turns
     * into a failed Result.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    suspend fun generate(
        baseUrl: String,
        accessToken: String,
        liveType: String,
        baseRoleDescription: String,
        coldTemplates: List<String>,
        closingTemplates: List<String>,
        welcomeTemplates: List<String>,
        likeTemplates: List<String>,
        followTemplates: List<String>,
        timedTemplates: List<String>,
        keywordTemplates: List<String>,
        originalScriptReference: String,
    ): Result<PlatformQuickStartLlmResult> = withContext(Dispatchers.IO) {
        runCatching {
            // The payload is serialized once, so the exact string that is hashed for the
            // idempotency key is also the request body.
            val payload = JSONObject()
                .put("liveType", liveType)
                .put("baseRoleDescription", baseRoleDescription)
                .put("coldTemplates", JSONArray(coldTemplates))
                .put("closingTemplates", JSONArray(closingTemplates))
                .put("welcomeTemplates", JSONArray(welcomeTemplates))
                .put("likeTemplates", JSONArray(likeTemplates))
                .put("followTemplates", JSONArray(followTemplates))
                .put("timedTemplates", JSONArray(timedTemplates))
                .put("keywordTemplates", JSONArray(keywordTemplates))
                .put("originalScriptReference", originalScriptReference)
                .toString()
            // The same payload always yields the same key, so repeated requests can be deduplicated server-side.
            val idempotencyKey = MessageDigest.getInstance("SHA-256")
                .digest(payload.toByteArray())
                .joinToString("") { "%02x".format(it) }
            // Trailing slashes are stripped so the path joins with exactly one slash; a base
            // ending in "api//" gives "api/v1/llm/quickstart-scripts".
            val baseUrlSlash = baseUrl.trimEnd('/')
            val requestBuilder = Request.Builder()
                .url("$baseUrlSlash/v1/llm/quickstart-scripts")
            // With a blank token the request goes out with no Authorization header.
            if (accessToken.isNotBlank()) requestBuilder.addHeader("Authorization", "Bearer $accessToken")
            val request = requestBuilder
                .addHeader("X-Idempotency-Key", "quickstart-$idempotencyKey")
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            // execute blocks, which is why the work runs on the IO dispatcher, and use closes the
            // response once the body has been read.
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object, so the error lookup falls
                // back to the status code and the count checks fail instead of a parse exception
                // escaping.
                val json = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
                if (!response.isSuccessful) {
                    // The server's "error" field is used when present and non-blank; otherwise the
                    // message includes the HTTP status code.
                    val reason = json.optString("error").ifBlank { "通义生成服务返回 ${response.code}" }
                    error(reason)
                }

                // Reads a string array by key, trims each entry and drops blank ones; for example
                // ["  hi ", ""] gives ["hi"], and a missing key gives an empty list that then
                // fails the count checks.
                fun texts(key: String): List<String> =
                    json.optJSONArray(key)?.let { array ->
                        List(array.length()) { index -> array.optString(index).trim() }
                    }.orEmpty().filter { it.isNotBlank() }

                val cold = texts("coldSceneTexts").filter { it.isNotBlank() }
                val closing = texts("closingTexts")
                val welcome = texts("welcomeTexts")
                val like = texts("likeTexts")
                val follow = texts("followTexts")
                val timed = texts("timedTexts")
                val keywordReply = texts("keywordReplyTexts")
                // The role must be non-blank after trimming; the check that follows also requires
                // all 50 cold texts to be distinct and every welcome, like and follow text to
                // contain {NAME} in any letter case.
                val fullRole = json.optString("roleDescription").trim()
                // Every section must come back with exactly the expected number of texts.
                require(fullRole.isNotBlank() && cold.size == 50 &&
                    cold.distinct().size == 50 && closing.size == 15 &&
                    welcome.size == 24 && welcome.all { it.contains("{NAME}", ignoreCase = true) } &&
                    like.size == 16 && like.all { it.contains("{NAME}", ignoreCase = true) } &&
                    follow.size == 16 && follow.all { it.contains("{NAME}", ignoreCase = true) } &&
                    timed.size == 4 && keywordReply.size == 10
                ) {
                    "通义返回的话术不完整。"
                }

                // When the reply has no "model" field, a fixed default model name is filled in.
                PlatformQuickStartLlmResult(
                    fullRole,
                    cold,
                    closing,
                    welcome,
                    like,
                    follow,
                    timed,
                    keywordReply,
                    json.optString("model", "qwen-turbo"),
                )
            }
        }
    }
}
