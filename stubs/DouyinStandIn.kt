// Stands in for Douyin: the live page at https://live.douyin.com/<webRid> (gives the room's internal roomId and a
// ttwid cookie) and the push server at wss://webcast100-ws-web-lq.douyin.com/webcast/im/push/v2/ (PushFrame over a
// websocket: gzip'd Response with WebcastChatMessage, acks back from the client). One TLS server on 127.0.0.1 with
// a held certificate for both host names; tests route the two fixed host names to it (routeDefaultTls, client()).
package stubs

import com.belnerel.liveassistant.collector.douyin.DouyinMessages
import com.belnerel.liveassistant.collector.douyin.DouyinWire
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPOutputStream
import javax.net.SocketFactory
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLContextSpi
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.SSLSessionContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import okio.ByteString.Companion.toByteString

class DouyinStandIn : AutoCloseable {
    data class Ack(val logId: Long, val internalExt: String)

    private val cert = HeldCertificate.Builder()
        .addSubjectAlternativeName(LIVE_HOST)
        .addSubjectAlternativeName(PUSH_HOST)
        .build()
    private val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
    private val server = MockWebServer()

    private val roomsByWebRid = ConcurrentHashMap<String, String>()
    private val issuedTtwids = ConcurrentHashMap.newKeySet<String>()
    private val sockets = ConcurrentHashMap<String, CopyOnWriteArrayList<WebSocket>>()
    private val nextRoomId = AtomicLong(7_300_000_000_000_000_001)
    private val seq = AtomicLong(0)

    /** roomIds whose push connection opened, in order. */
    val connected = LinkedBlockingQueue<String>()
    val acks = LinkedBlockingQueue<Ack>()

    fun start(): DouyinStandIn {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return if (path.startsWith("/webcast/im/push/v2/")) push(request, path) else livePage(path)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Puts a room on air; its page then names the returned internal roomId. */
    fun openRoom(webRid: String): String = roomsByWebRid.getOrPut(webRid) { nextRoomId.getAndIncrement().toString() }

    private fun livePage(path: String): MockResponse {
        val webRid = path.trimStart('/').substringBefore('?').substringBefore('/')
        val ttwid = "1|" + UUID.randomUUID().toString().replace("-", "")
        issuedTtwids += ttwid
        val roomId = roomsByWebRid[webRid]
        val data = if (roomId == null) """{"web_rid":"$webRid","status":4}""" else """{"web_rid":"$webRid","roomId":"$roomId","status":2}"""
        return MockResponse()
            .setHeader("content-type", "text/html; charset=utf-8")
            .addHeader("set-cookie", "ttwid=$ttwid; Path=/; Domain=douyin.com; HttpOnly")
            .setBody("<html><body><script id=\"RENDER_DATA\" type=\"application/json\">$data</script></body></html>")
    }

    private fun push(request: RecordedRequest, path: String): MockResponse {
        val url = "https://$PUSH_HOST$path".toHttpUrl()
        val roomId = url.queryParameter("room_id").orEmpty()
        val ttwid = request.getHeader("cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("ttwid=") }?.removePrefix("ttwid=").orEmpty()
        if (roomId !in roomsByWebRid.values || ttwid !in issuedTtwids || url.queryParameter("signature").isNullOrBlank()) {
            return MockResponse().setResponseCode(403)
        }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets.getOrPut(roomId) { CopyOnWriteArrayList() } += webSocket
                connected += roomId
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val frame = DouyinMessages.decodeFrame(bytes.toByteArray())
                if (frame.payloadType == "ack") acks += Ack(frame.logId, String(frame.payload))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets[roomId]?.remove(webSocket)
                webSocket.close(code, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets[roomId]?.remove(webSocket)
            }
        })
    }

    /** Sends a WebcastChatMessage to every push connection of the room; returns the frame's logId. */
    fun pushChat(roomId: String, userId: Long, nick: String, content: String): Long {
        val logId = seq.incrementAndGet()
        val user = DouyinWire.Writer().apply { varintField(1, userId.toULong()); stringField(3, nick) }.toByteArray()
        val chat = DouyinWire.Writer().apply {
            bytesField(2, user)
            stringField(3, content)
            varintField(15, (System.currentTimeMillis() / 1000).toULong())
        }.toByteArray()
        val message = DouyinWire.Writer().apply { stringField(1, "WebcastChatMessage"); bytesField(2, chat) }.toByteArray()
        val response = DouyinWire.Writer().apply {
            bytesField(1, message)
            stringField(5, "internal_src:dim|wss_push_room_id:$roomId|seq:$logId")
            varintField(9, 1UL)
        }.toByteArray()
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(response) } }.toByteArray()
        val frame = DouyinMessages.encodeFrame(logId, "msg", gz)
        sockets[roomId].orEmpty().forEach { it.send(frame.toByteString()) }
        return logId
    }

    /**
     * Makes SSLSocketFactory.getDefault() (the push socket's TLS) reach this server for the two Douyin host names
     * and trust its certificate. Returns the previous default, for the caller to restore.
     */
    fun routeDefaultTls(): SSLContext {
        val previous = SSLContext.getDefault()
        val real = trust.sslContext()
        SSLContext.setDefault(object : SSLContext(RoutedSpi(real, server.port), real.provider, real.protocol) {})
        return previous
    }

    /** An OkHttp client that reaches this server for the two Douyin host names (no DNS lookup) and trusts it. */
    fun client(): OkHttpClient = OkHttpClient.Builder()
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                if (hostname == LIVE_HOST || hostname == PUSH_HOST) listOf(InetAddress.getByName("127.0.0.1"))
                else throw UnknownHostException(hostname)
        })
        .socketFactory(LoopbackSocketFactory(server.port))
        .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
        .build()

    override fun close() = server.shutdown()

    private class LoopbackSocketFactory(private val standInPort: Int) : SocketFactory() {
        override fun createSocket(): Socket = object : Socket() {
            override fun connect(endpoint: SocketAddress, timeout: Int) =
                super.connect(InetSocketAddress(InetAddress.getByName("127.0.0.1"), standInPort), timeout)
        }
        // The address-taking overloads throw instead of returning a connected socket as a JDK
        // SocketFactory does, so only the unconnected createSocket() can be used.
        override fun createSocket(host: String, port: Int): Socket = throw UnsupportedOperationException()
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = throw UnsupportedOperationException()
        override fun createSocket(host: InetAddress, port: Int): Socket = throw UnsupportedOperationException()
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket = throw UnsupportedOperationException()
    }

    private class RoutedSpi(private val real: SSLContext, private val port: Int) : SSLContextSpi() {
        override fun engineInit(km: Array<out KeyManager>?, tm: Array<out TrustManager>?, sr: SecureRandom?) = Unit
        override fun engineGetSocketFactory(): SSLSocketFactory = RoutedFactory(real.socketFactory, port)
        override fun engineGetServerSocketFactory(): SSLServerSocketFactory = real.serverSocketFactory
        override fun engineCreateSSLEngine(): SSLEngine = real.createSSLEngine()
        override fun engineCreateSSLEngine(host: String?, port: Int): SSLEngine = real.createSSLEngine(host, port)
        override fun engineGetServerSessionContext(): SSLSessionContext = real.serverSessionContext
        override fun engineGetClientSessionContext(): SSLSessionContext = real.clientSessionContext
    }

    private class RoutedFactory(private val real: SSLSocketFactory, private val port: Int) : SSLSocketFactory() {
        override fun getDefaultCipherSuites(): Array<String> = real.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = real.supportedCipherSuites
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket = real.createSocket(s, host, port, autoClose)
        override fun createSocket(host: String, port: Int): Socket {
            if (host != LIVE_HOST && host != PUSH_HOST) throw UnknownHostException(host)
            return real.createSocket(Socket(InetAddress.getByName("127.0.0.1"), this.port), host, port, true)
        }
        /**
         * The local address and port are dropped, unlike the JDK factory, which binds the socket
         * to them.
         */
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = createSocket(host, port)
        override fun createSocket(host: InetAddress, port: Int): Socket = throw UnsupportedOperationException()
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket = throw UnsupportedOperationException()
    }

    companion object {
        const val LIVE_HOST = "live.douyin.com"
        const val PUSH_HOST = "webcast100-ws-web-lq.douyin.com"
    }
}
