/*
 * Opens a TLS socket, performs the HTTP/1.1 WebSocket upgrade on it, then exchanges frames over
 * the same streams. The open function parses a wss URL, checks the server certificate against the
 * host, sends the upgrade request with the caller's headers and requires a 101 status before
 * wrapping the streams. The readLoop function runs on one caller thread: it reads frames until
 * close or error, hands binary payloads to onBinary, and answers each ping with a pong carrying
 * that ping's payload. Frames sent through sendBinary, sendPing and the pong path are serialized
 * by writeLock, while closeState makes closing happen once and silences error callbacks after
 * close.
 */
package com.belnerel.liveassistant.collector.douyin

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Minimal **masked client** WebSocket over TLS, binary + ping/pong + close.
 */
class DouyinWsSocket private constructor(
    private val socket: Socket,
    private val input: DataInputStream,
    private val output: OutputStream,
) {
    /**
     * Held for a whole frame, so header and payload bytes from concurrent senders never interleave
     * on the stream.
     */
    private val writeLock = Any()

    private enum class CloseState { OPEN, CLOSING, CLOSED }
    /**
     * Moved to CLOSED exactly once, by the getAndSet in closeQuietly; readLoop and sendFrame read
     * it to stop work after close.
     */
    private val closeState = AtomicReference(CloseState.OPEN)

    /**
     * Called on the readLoop thread with the already unmasked payload; an exception thrown here
     * ends the loop and is passed to onTransportError.
     */
    var onBinary: ((ByteArray) -> Unit)? = null
    var onTransportError: ((Throwable) -> Unit)? = null

    /**
     * Blocks until a close frame, end of stream or a failure, and every exit closes the socket. A
     * read failing because closeQuietly already ran elsewhere is not reported, since the state is
     * no longer OPEN.
     */
    fun readLoop() {
        try {
            while (closeState.get() == CloseState.OPEN) {
                when (readFrame()) {
                    OPCODE_CLOSE -> break
                    // readFrame has just stored this ping's payload in payloadBuf, so the pong
                    // echoes it.
                    OPCODE_PING -> sendFrame(OPCODE_PONG, payloadBuf)
                    else -> Unit
                }
            }
        } catch (e: Throwable) {
            if (closeState.get() == CloseState.OPEN) {
                onTransportError?.invoke(e)
            }
        } finally {
            closeQuietly()
        }
    }

    // Payload of the last received ping, echoed back in the pong.
    private var payloadBuf = ByteArray(0)

    /**
     * Reads one whole frame and returns its opcode; only ping and binary payloads are kept, and
     * other opcodes are read and dropped. The FIN and RSV bits are not examined.
     */
    private fun readFrame(): Int {
        val b0 = input.read()
        if (b0 < 0) throw EOFException("conn closed")
        val b1 = input.read()
        if (b1 < 0) throw EOFException("conn closed")
        val opcode = b0 and 0x0F
        val masked = (b1 and 0x80) != 0
        var len = (b1 and 0x7F).toInt()
        if (len == 126) {
            // Length code 126 means a 16-bit unsigned length follows; masking with 0xFFFF turns a
            // readShort of -1 into 65535.
            len = (input.readShort().toInt() and 0xFFFF)
        } else if (len == 127) {
            // 64-bit length: the high 32 bits must be zero.
            val hi = input.readInt()
            if (hi != 0) throw IllegalStateException("frame too large")
            // A low word with its top bit set reads as negative and is rejected by the range check
            // below.
            len = input.readInt()
        }
        // The cap is 64 * 1024 * 1024 = 67,108,864 bytes.
        if (len < 0 || len > 64 * 1024 * 1024) {
            throw IllegalStateException("bad frame len $len")
        }
        val mask = if (masked) ByteArray(4).also { input.readFully(it) } else null
        val data = ByteArray(len)
        input.readFully(data)
        if (mask != null) {
            for (i in data.indices) {
                // i and 3 cycles through the 4-byte key, so byte 5 uses mask[1].
                data[i] = (data[i].toInt() xor mask[i and 3].toInt()).toByte()
            }
        }
        when (opcode) {
            OPCODE_PING -> payloadBuf = data
            OPCODE_BINARY -> onBinary?.invoke(data)
        }
        return opcode
    }

    private fun sendFrame(opcode: Int, payload: ByteArray) {
        synchronized(writeLock) {
            // A send after close returns without writing or throwing.
            if (closeState.get() == CloseState.CLOSED) return
            val baos = ByteArrayOutputStream(16)
            baos.write(0x80 or (opcode and 0x0F))
        // A fresh random 4-byte mask for every frame, since client frames are sent masked.
        val mask = ByteArray(4).also { SecureRandom().nextBytes(it) }
        val plen = payload.size
        when {
            // 0x80 sets the MASK bit; a 10-byte payload gives the length byte 0x8A.
            plen < 126 -> baos.write(0x80 or plen)
            // A 300-byte payload gives 0xFE, then 0x01 and 0x2C.
            plen < 65536 -> {
                baos.write(0x80 or 126)
                baos.write((plen ushr 8) and 0xFF)
                baos.write(plen and 0xFF)
            }
            else -> {
                baos.write(0x80 or 127)
                // Eight bytes of length, most significant first.
                for (shift in 7 downTo 0) baos.write(((plen.toLong() ushr (shift * 8)) and 0xFF).toInt())
            }
        }
        baos.write(mask)
        output.write(baos.toByteArray())
        val masked = ByteArray(plen)
        for (i in 0 until plen) {
            masked[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
        }
        output.write(masked)
        output.flush()
        }
    }

    fun sendBinary(payload: ByteArray) = sendFrame(OPCODE_BINARY, payload)
    fun sendPing(payload: ByteArray) = sendFrame(OPCODE_PING, payload)

    /**
     * Can be called repeatedly from any thread; only the first call closes the socket, which also
     * makes a read blocked in readLoop fail.
     */
    fun closeQuietly() {
        val previous = closeState.getAndSet(CloseState.CLOSED)
        if (previous == CloseState.CLOSED) return
        runCatching { socket.close() }
    }

    companion object {
        private const val OPCODE_BINARY = 2
        private const val OPCODE_CLOSE = 8
        private const val OPCODE_PING = 9
        private const val OPCODE_PONG = 10

        fun open(url: String, headers: Map<String, String>): DouyinWsSocket {
            require(url.startsWith("wss://")) { "仅支持 wss://" }
            val rest = url.removePrefix("wss://")
            val hostAndPort = rest.substringBefore('/')
            val path = if (rest.contains('/')) rest.substringAfter('/') else ""
            val hp = hostAndPort.substringBefore(':')
            check(hp.isNotBlank()) { "host 缺失" }
            val host: String = hp
            // A missing or non-numeric port falls back to 443.
            val port = hostAndPort.substringAfter(':', "443").toIntOrNull() ?: 443
            val requestPath = "/$path"

            var created: Socket? = null
            val ssl = try {
                val factory = SSLSocketFactory.getDefault()
                val s = factory.createSocket(host, port).also { created = it } as SSLSocket
                run {
                    val p = s.sslParameters
                    // With HTTPS endpoint identification, the TLS handshake checks the certificate
                    // against host.
                    p.endpointIdentificationAlgorithm = "HTTPS"
                    s.sslParameters = p
                }
                // The 10-second timeout bounds only the TLS handshake; resetting it to 0 lets
                // readLoop wait without limit, and the upgrade reads below also run without a
                // timeout.
                s.soTimeout = 10_000
                s.startHandshake()
                s.soTimeout = 0
                s
            } catch (e: Exception) {
                // created is set before the cast, so the socket is closed even when it is not an
                // SSLSocket.
                runCatching { created?.close() }
                throw IllegalStateException("TLS 连接失败: ${e.message ?: e.javaClass.simpleName}")
            }
            val data = DataInputStream(ssl.inputStream)
            val sock: OutputStream = ssl.outputStream
            // 16 random bytes encode to a 24-character Base64 key.
            val key = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
            val sb = StringBuilder()
            sb.append("GET $requestPath HTTP/1.1\r\n")
            sb.append("Host: $host\r\n")
            sb.append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
            sb.append("Sec-WebSocket-Key: $key\r\n")
            sb.append("Sec-WebSocket-Version: 13\r\n")
            headers.forEach { (k, v) -> sb.append("$k: $v\r\n") }
            sb.append("\r\n")
            try {
            sock.write(sb.toString().toByteArray(Charsets.UTF_8))
            sock.flush()

            val status = readLine(data)
            // Only the status line prefix is checked; the remaining response headers are read and
            // discarded up to the blank line.
            if (!status.startsWith("HTTP/1.1 101")) {
                ssl.close()
                throw IllegalStateException("握手失败: $status")
            }
            while (true) {
                val line = readLine(data)
                if (line.isEmpty()) break
            }
            } catch (e: Exception) {
                runCatching { ssl.close() }
                throw e
            }

            // readLine consumed the response byte by byte, so the first frame byte is still unread
            // in data.
            return DouyinWsSocket(ssl, data, sock)
        }

        /**
         * Collects bytes up to LF, dropping every CR, and decodes as ISO-8859-1 so each byte
         * becomes one character.
         */
        private fun readLine(input: InputStream): String {
            val baos = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) throw EOFException("conn closed during handshake")
                if (b == '\n'.code) break
                if (b != '\r'.code) baos.write(b)
            }
            return baos.toByteArray().toString(Charsets.ISO_8859_1)
        }
    }
}
