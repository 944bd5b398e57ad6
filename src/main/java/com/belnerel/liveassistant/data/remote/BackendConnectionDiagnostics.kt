/*
 * Validates the user-entered backend base URL and maps connection exceptions and HTTP status codes
 * to user-facing messages. normalizeApiBaseUrl rejects blank, non-http(s) or hostless input, and
 * allows plain http only for local or private hosts or a listed transitional host. It then makes
 * sure the path ends in /api. messageFor and httpMessage are separate stateless mappers.
 */
package com.belnerel.liveassistant.data.remote

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException

object BackendConnectionDiagnostics {
    private val TRANSITIONAL_HTTP_HOSTS = setOf("203.0.113.10")

    fun normalizeApiBaseUrl(raw: String): String {
        val value = raw.trim().trimEnd('/')
        require(value.isNotBlank()) { "请先填写后端 Base URL" }
        val uri = runCatching { URI(value) }.getOrNull()
        require(uri != null && (uri.scheme == "http" || uri.scheme == "https")) {
            "后端地址错误，请使用 http://电脑IP:端口/api"
        }
        require(!uri.host.isNullOrBlank()) { "后端地址错误，请检查电脑 IP 和端口" }
        if (uri.scheme == "http") {
            require(isPrivateOrLocalHost(uri.host) || TRANSITIONAL_HTTP_HOSTS.contains(uri.host)) {
                "后端地址必须使用 https://（平台服务器已禁止明文 HTTP）"
            }
        }
        return if (value.endsWith("/api", ignoreCase = true)) value else "$value/api"
    }

    fun messageFor(error: Throwable): String = when (error) {
        is UnknownHostException -> "后端地址错误或无法解析，请检查电脑 IP"
        is NoRouteToHostException -> "网络不通，请确认手机和电脑在同一局域网"
        is SocketTimeoutException -> "连接超时，请检查网络、电脑服务和防火墙"
        is ConnectException -> "后端未启动或端口不可达，请检查服务地址"
        else -> "后端连接失败，请检查电脑服务和 Base URL"
    }

    fun httpMessage(
        actionName: String,
        code: Int,
        backendMessage: String
    ): String {
        // A blank backend message falls back to the status code, e.g. "HTTP 502".
        val message = backendMessage.ifBlank { "HTTP $code" }
        return when (code) {
            401, 403 -> "登录、设备绑定或权益校验失败：$message"
            in 500..599 -> when {
                // A 5xx on an action whose name mentions audio or voice is reported as a TTS
                // provider error.
                actionName.contains("音频") || actionName.contains("音色") ->
                    "TTS provider 错误：$message"
                else -> "$actionName 失败：$message"
            }

            else -> "$actionName 失败：$message"
        }
    }

    private fun isPrivateOrLocalHost(host: String): Boolean {
        val value = host.lowercase()
        return value == "localhost" ||
            value == "127.0.0.1" ||
            value == "::1" ||
            value.endsWith(".local") ||
            value.startsWith("10.") ||
            value.startsWith("192.168.") ||
            value.startsWith("127.") ||
            value.startsWith("172.") &&
            (value.removePrefix("172.").substringBefore('.').toIntOrNull() in 16..31)
    }
}
