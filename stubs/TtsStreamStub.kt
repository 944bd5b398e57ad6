// Stands in for the backend's streaming TTS endpoint, POST {base}/tts/stream (LiveTtsStreamPlayer): a JSON body
// {text, voice, speed, ...} with a Bearer token is answered with raw 16-bit mono PCM at 24 kHz, written in chunks,
// one short tone per character of the text (pitch from the character, length divided by speed). BackendStub can
// serve the same path through handle().
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject

class TtsStreamStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile var lastText: String = ""
        private set

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"

    fun start(): TtsStreamStub {
        server.createContext("/api/tts/stream") { handle(it) }
        server.start()
        return this
    }

    fun handle(exchange: HttpExchange) {
        exchange.use { ex ->
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val text = body.optString("text").trim()
            val status = when {
                ex.requestMethod != "POST" -> 405
                !ex.requestHeaders.getFirst("Authorization").orEmpty().startsWith("Bearer ") -> 401
                text.isBlank() -> 400
                else -> 200
            }
            if (status != 200) {
                ex.sendResponseHeaders(status, -1)
                return
            }
            lastText = text
            ex.responseHeaders.add("Content-Type", "audio/L16;rate=24000;channels=1")
            ex.sendResponseHeaders(200, 0)
            val samplesPerChar = (24_000 * 0.06 / body.optDouble("speed", 1.0).coerceIn(0.5, 2.0)).toInt()
            text.forEach { ch ->
                val hz = 200.0 + ch.code % 400
                val chunk = ByteArray(samplesPerChar * 2)
                for (i in 0 until samplesPerChar) {
                    val v = (sin(2 * PI * hz * i / 24_000) * 8_000).toInt()
                    chunk[2 * i] = v.toByte()
                    chunk[2 * i + 1] = (v shr 8).toByte()
                }
                ex.responseBody.write(chunk)
                ex.responseBody.flush()
            }
        }
    }

    override fun close() = server.stop(0)
}
