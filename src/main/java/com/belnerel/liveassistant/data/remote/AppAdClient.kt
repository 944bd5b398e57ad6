/*
 * Fetches the ad configuration over HTTP on the IO dispatcher and maps the JSON "data" object into
 * an AppAdConfig, returning any network or HTTP failure as Result.failure. Missing fields or
 * unparsable JSON fall back to defaults. The image URL is kept only when it resolves to https on
 * the same host and port as baseUrl.
 */
package com.belnerel.liveassistant.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * 读取广告配置。
 * GET <baseUrl>/api/app/ad → {data:{enabled,type,imageUrl,title,subtitle,action,actionValue,showSeconds}}
 */
class AppAdClient(private val baseUrl: String = "https://liveassistant.example") {

    /**
     * Each instance owns its own client; a connect or read timeout throws, and runCatching turns
     * that into a failed Result.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** 拉取广告配置 */
    suspend fun fetch(): Result<AppAdConfig> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url(baseUrl.trimEnd(*charArrayOf()) + "/api/app/ad")
                .build()
            // use closes the response on every path; a non-2xx status throws with the status code
            // as its message.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error(resp.code.toString())
                val body = resp.body?.string() ?: "{}"
                // 无法解析的 JSON 按空配置处理
                val d = runCatching { JSONObject(body).optJSONObject("data") }.getOrNull() ?: JSONObject()
                // imageUrl 安全校验：必须是 https 且与配置的 baseUrl 同源
                val rawImg = d.optString("imageUrl", "")
                // Resolving against base turns a relative path such as "/img/a.png" into an
                // absolute URL under baseUrl; any exception or mismatch gives "".
                val safeImg = runCatching {
                    val base = baseUrl.trimEnd(*charArrayOf()).toHttpUrl()
                    val resolved = base.resolve(rawImg)
                    if (resolved != null && resolved.isHttps && resolved.host == base.host &&
                        resolved.port == base.port
                    ) resolved.toString() else ""
                }.getOrDefault("")
                AppAdConfig(
                    enabled = d.optBoolean("enabled", false),
                    type = d.optString("type", "text"),
                    imageUrl = safeImg,
                    title = d.optString("title", ""),
                    subtitle = d.optString("subtitle", ""),
                    action = d.optString("action", "copy_wechat"),
                    actionValue = d.optString("actionValue", ""),
                    showSeconds = d.optInt("showSeconds", 4),
                )
            }
        }
    }
}
