/*
 * Polls a live-comment connector server over HTTP and acknowledges the events it returns, running
 * each blocking request on the IO dispatcher. fetchOnce builds a GET URL from the settings' server
 * address plus optional since and roomId query parameters, sends room and config headers, and
 * hands back the raw body with the status code. The two acknowledge methods POST JSON to an ack
 * URL derived from that same server address. All three send and read status through
 * responseCodeAfter and turn exceptions in the request block into a failure value instead of
 * throwing.
 */
package com.belnerel.liveassistant.data.remote

import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LiveCommentConnectorClient {
    suspend fun fetchOnce(settings: LiveCommentConnectorSettings): LiveCommentConnectorFetchResult = withContext(Dispatchers.IO) {
        // The check runs on the trimmed address, so a whitespace-only address counts as empty and
        // returns before any network work.
        if (settings.serverUrl.trim().isBlank()) {
            return@withContext LiveCommentConnectorFetchResult(success = false, message = "服务器地址为空")
        }

        val fetchUrl = if (settings.sinceEpochSeconds > 0L) {
            val delimiter = if (settings.serverUrl.contains('?')) "&" else "?"
            settings.serverUrl.trim() + "${delimiter}since=${settings.sinceEpochSeconds}"
        } else {
            settings.serverUrl.trim()
        }.let { url ->
            if (settings.liveRoomId.isBlank()) {
                url
            } else {
                val delimiter = if (url.contains('?')) "&" else "?"
                "$url${delimiter}roomId=" + URLEncoder.encode(settings.liveRoomId, "UTF-8")
            }
        }

        // The collector token falls back to the access token when not set.
        val token = settings.collectorToken.ifBlank { settings.accessToken }
        runCatching {
            val connection = (URL(fetchUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Accept", "application/json,text/plain,*/*")
                setRequestProperty("X-Platform", settings.platform)
                setRequestProperty("X-Live-Room-Id", settings.liveRoomId)
                setRequestProperty("X-Director-Config-Id", settings.configId)
                setRequestProperty("X-Max-Batch-Size", settings.maxBatchSize.toString())
                // X-Collector-Token is set only when the effective token is non-blank; with a
                // blank collector token it carries the access token, which then also appears in
                // the Authorization and X-Access-Token headers.
                if (token.isNotBlank()) setRequestProperty("X-Collector-Token", token)
                if (settings.accessToken.isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer ${settings.accessToken}")
                    setRequestProperty("X-Access-Token", settings.accessToken)
                }
            }
            // A GET has nothing to write, so the empty lambda only reads the status. A 2xx status
            // reads inputStream, anything else reads errorStream, which can be null, so the body
            // falls back to "".
            val code = connection.responseCodeAfter {}
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            connection.disconnect()
            if (code in 200..299) LiveCommentConnectorFetchResult(true, text, code, "拉取成功")
            else LiveCommentConnectorFetchResult(false, text, code, "服务器返回错误：$code")
        }.getOrElse {
            // Any exception, including a malformed URL or a timeout, becomes success = false with the
            // exception's message and no status code.
            LiveCommentConnectorFetchResult(false, message = it.message ?: "拉取失败")
        }
    }


    suspend fun acknowledgeCollectorEvents(settings: LiveCommentConnectorSettings, lastEventId: String): Boolean = withContext(Dispatchers.IO) {
        // The ack endpoint sits next to the events endpoint.
        val baseUrl = settings.serverUrl.trim().trimEnd('/')
        val eventsSuffix = "/api/boss/events"
        val ackUrl = baseUrl.removeSuffix(eventsSuffix) + "/api/boss/ack"
        val token = settings.collectorToken.ifBlank { settings.accessToken }
        runCatching {
            val connection = (URL(ackUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                if (token.isNotBlank()) setRequestProperty("X-Collector-Token", token)
            }
            val body = JSONObject()
                .put("config_id", settings.configId)
                .put("last_event_id", lastEventId)
                .put("room_id", settings.liveRoomId)
                .toString()
            // The body is written inside responseCodeAfter so a failure while writing also
            // disconnects. Only a 2xx status yields true, and any exception yields false.
            val code = connection.responseCodeAfter { connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) } }
            connection.disconnect()
            code in 200..299
        }.getOrDefault(false)
    }

    suspend fun acknowledgeBuiltInEvents(settings: LiveCommentConnectorSettings, eventIds: List<String>): Boolean = withContext(Dispatchers.IO) {
        val pollUrl = settings.serverUrl.trim()
        // Returns false without any request when the address lacks the poll path or there are no
        // ids, so the caller cannot tell this apart from a rejected ack.
        if (!pollUrl.contains("/integration/events/poll") || eventIds.isEmpty()) return@withContext false
        val ackUrl = pollUrl.substringBefore("/integration/events/poll") + "/integration/events/ack"
        runCatching {
            val connection = (URL(ackUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Director-Config-Id", settings.configId)
                if (settings.accessToken.isNotBlank()) setRequestProperty("Authorization", "Bearer ${settings.accessToken}")
            }
            val body = JSONObject()
                .put("configId", settings.configId)
                .put("eventIds", JSONArray(eventIds))
                .toString()
            val code = connection.responseCodeAfter { connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) } }
            connection.disconnect()
            code in 200..299
        }.getOrDefault(false)
    }
}

/** Runs [send] and reads the status code; a connection that fails on the way is disconnected. */
internal inline fun HttpURLConnection.responseCodeAfter(send: () -> Unit): Int = try {
    send()
    // When nothing was written, reading responseCode is what connects and sends the request.
    responseCode
} catch (e: Throwable) {
    disconnect()
    // Rethrowing the original exception after disconnecting lets the caller's runCatching map it
    // to its own failure result.
    throw e
}
