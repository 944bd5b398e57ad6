package com.belnerel.liveassistant.director

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Semaphore
import org.json.JSONObject
import stubs.BackendStub

/**
 * The one paid exception, set by the tests that use it alone: the script-generation quota answers
 * a reservation and its commit as a paid account's would, and with [entitlementActive] the entitlement
 * as an active service; every other call goes on to the backend stand-in. With [reserveGate] each
 * reservation waits for one of its permits.
 */
class PromoPaidQuotaFront(
    private val backend: BackendStub,
    private val entitlementActive: Boolean = false,
    private val reserveGate: Semaphore? = null,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            val path = ex.requestURI.rawPath
            if (path.endsWith("/quota/script-generation/reserve")) reserveGate?.acquire()
            val (status, type, reply) = if (path.endsWith("/quota/script-generation/reserve") || path.endsWith("/quota/script-generation/commit")) {
                val id = JSONObject(String(body)).optString("generationRequestId")
                Triple(200, "application/json", JSONObject().put("data", JSONObject().put("generationRequestId", id).put("status", "OK")).toString().toByteArray())
            } else {
                val target = backend.baseUrl.removeSuffix("/api") + path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
                val c = URL(target).openConnection() as HttpURLConnection
                c.requestMethod = ex.requestMethod
                ex.requestHeaders.getFirst("Authorization")?.let { c.setRequestProperty("Authorization", it) }
                ex.requestHeaders.getFirst("Content-Type")?.let { c.setRequestProperty("Content-Type", it) }
                if (body.isNotEmpty()) { c.doOutput = true; c.outputStream.use { it.write(body) } }
                val code = c.responseCode
                val reply = (if (code >= 400) c.errorStream else c.inputStream)?.readBytes() ?: ByteArray(0)
                Triple(code, c.contentType ?: "application/json", if (entitlementActive && path.endsWith("/account/entitlement"))
                    String(reply).replace("\"serviceActive\":false", "\"serviceActive\":true").toByteArray() else reply)
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(status, if (reply.isEmpty()) -1 else reply.size.toLong())
            if (reply.isNotEmpty()) ex.responseBody.use { it.write(reply) } else ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
