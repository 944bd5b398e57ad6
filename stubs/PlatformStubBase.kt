// Shared plumbing of the platform-side stand-ins (PlatformAiVoiceStub, ManagedGatewayStub, AppAdStub,
// CommentCollectorStub): a JDK HttpServer on 127.0.0.1, port 0, and a WAV voice made from text.
// It stands in for no server itself; its main starts all four for a manual run.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject

abstract class PlatformStubBase : AutoCloseable {
    class Call(private val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body: ByteArray = ex.requestBody.readBytes()
        fun header(name: String): String = ex.requestHeaders.getFirst(name).orEmpty()
        fun bearer(): String = header("Authorization").removePrefix("Bearer ").trim()
        fun json(): JSONObject = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrDefault(JSONObject())
    }

    class Reply(val code: Int, val body: ByteArray, val contentType: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    protected abstract fun handle(call: Call): Reply

    protected fun json(code: Int, obj: JSONObject) =
        Reply(code, obj.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    protected fun error(code: Int, message: String) = json(code, JSONObject().put("error", message).put("message", message))

    /** Called by each subclass at the end of its init, once its own state exists. */
    protected fun start() {
        server.createContext("/") { serve(it) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** Answers one exchange, also one handed on by another server (BackendStub). */
    fun serve(ex: HttpExchange) {
        val reply = runCatching { handle(Call(ex)) }.getOrElse { error(500, it.toString()) }
        ex.responseHeaders.add("Content-Type", reply.contentType)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    override fun close() = server.stop(0)

    companion object {
        /**
         * Starts the platform-side stand-ins for a manual run and prints where the app's settings should point:
         * `java … stubs.PlatformStubBase [collectorToken]`. Runs until the process is stopped.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val collectorToken = args.firstOrNull() ?: java.util.UUID.randomUUID().toString()
            val gateway = ManagedGatewayStub()
            println("platform AI/voice service (backend base URL host): ${PlatformAiVoiceStub().baseUrl}")
            println("managed gateway: ${gateway.baseUrl}  customer token: ${gateway.addCustomer("demo", 100000)}")
            println("ad endpoint: ${AppAdStub().baseUrl}")
            println("comment collector: ${CommentCollectorStub(collectorToken).eventsUrl}  token: $collectorToken")
        }

        /**
         * A 16 kHz mono 16-bit WAV reading the text aloud as tones: 0.15 s per character, a pause for
         * punctuation and spaces, the pitch set by the character and the voice. Its length follows the text.
         */
        fun wav(text: String, voice: String): ByteArray {
            val rate = 16000
            val per = rate * 15 / 100
            val pcm = ByteBuffer.allocate(text.length * per * 2).order(ByteOrder.LITTLE_ENDIAN)
            val base = 140 + Math.floorMod(voice.hashCode(), 120)
            for (c in text) {
                val silent = !c.isLetterOrDigit()
                val freq = base + (c.code % 24) * 12
                for (i in 0 until per) {
                    val fade = minOf(i, per - i, 400) / 400.0
                    val v = if (silent) 0.0 else sin(2 * PI * freq * i / rate) * fade * 9000
                    pcm.putShort(v.toInt().toShort())
                }
            }
            val data = pcm.array()
            val out = ByteArrayOutputStream()
            val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            head.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(data.size)
            out.write(head.array())
            out.write(data)
            return out.toByteArray()
        }

        /** The facts of a free text: its clauses, split at punctuation and line breaks, blanks dropped. */
        fun facts(text: String): List<String> =
            text.split(Regex("[，。；;,.!！？?、\\n]+")).map { it.trim() }.filter { it.isNotBlank() }
    }
}
