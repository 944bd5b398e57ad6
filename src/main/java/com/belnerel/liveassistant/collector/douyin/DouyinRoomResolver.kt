/*
 * Turns a room ID, a bare douyin.com address or a full link into the internal roomId and the ttwid
 * cookie with one blocking GET, following redirects as OkHttp does by default. The roomId comes
 * from a regex over the page HTML, and the ttwid from Set-Cookie headers. A blank roomId marks
 * failure, while network errors propagate as exceptions.
 */
package com.belnerel.liveassistant.collector.douyin

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 直播间解析：打开 `https://live.douyin.com/<直播间ID>`（或给定的直播间链接），
 * 从页面里取内部 roomId，从响应 Cookie 里取 ttwid。
 */
object DouyinRoomResolver {
    /** roomId 为空表示解析失败（房间不在播或 ID 不对）。 */
    data class Resolved(val roomId: String, val ttwid: String)

    /**
     * Internal and mutable, so code in the same module can swap in another client.
     */
    internal var http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Matches plain and backslash-escaped JSON in the page alike, e.g. roomId":"123 and
     * roomId\":\"123, capturing 123; only the first match is used.
     */
    private val roomIdRegex = Regex("""roomId\\?"\s*:\s*\\?"(\d+)""")

    fun resolve(input: String): Resolved {
        val trimmed = input.trim()
        val url = when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            trimmed.contains("douyin.com") -> "https://$trimmed"
            else -> "https://live.douyin.com/$trimmed"
        }
        val request = Request.Builder()
            .url(url)
            .header("user-agent", DouyinRoomCollector.DEFAULT_UA)
            .build()
        http.newCall(request).execute().use { response ->
            val html = response.body?.string().orEmpty()
            // Redirects (share links) may set the cookie on an earlier response, so every hop is read.
            val ttwid = generateSequence(response) { it.priorResponse }
                .flatMap { it.headers("set-cookie").asSequence() }
                .map { it.substringBefore(';').trim() }
                .firstOrNull { it.startsWith("ttwid=") }
                ?.removePrefix("ttwid=")
                .orEmpty()
            // A non-2xx page yields a blank roomId even when a ttwid was set, so the caller sees
            // failure rather than an exception.
            val roomId = if (response.isSuccessful) roomIdRegex.find(html)?.groupValues?.get(1).orEmpty() else ""
            return Resolved(roomId, ttwid)
        }
    }
}
