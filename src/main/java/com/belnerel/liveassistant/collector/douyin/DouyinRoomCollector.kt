/*
 * Collects live-room events over a WebSocket. start() spawns one connect thread that loops: it
 * signs the URL, opens a socket and blocks in readLoop until the link drops, then waits 5s and
 * reconnects. Each connection starts its own heartbeat and watchdog daemon threads, which exit
 * once that socket is no longer currentWs or running is false. Every binary frame refreshes
 * lastMsgAt and is then decoded, gunzipped, acked if needed and dispatched to onEvent. stop()
 * clears running and closes the current socket, which unblocks readLoop and lets every loop end.
 */
package com.belnerel.liveassistant.collector.douyin

import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream

/**
 * 抖音直播间采集器：
 *
 *  - WebSocket 直连
 *    `wss://webcast100-ws-web-lq.douyin.com/webcast/im/push/v2/...&signature=…`；
 *  - 请求头 Cookie=ttwid、UA=userAgent；
 *  - 每 5s 发心跳帧 `hb`；
 *  - 看门狗 10s 一次：距上一条消息 >45s 只发一次状态提示，>180s 强制重连。
 */
class DouyinRoomCollector(
    private val userAgent: String = DEFAULT_UA,
    /** 签名提供者：参数是无签名的 ws URL，返回 signature 参数值。 */
    private val signatureProvider: (String) -> String = { "" },
) {
    // Each call site reads these callbacks once through ?.invoke, so they may be replaced at any
    // time; exceptions thrown by onEvent are swallowed per event.
    @Volatile var onEvent: ((DouyinLiveEvent) -> Unit)? = null
    @Volatile var onStatus: ((String) -> Unit)? = null

    @Volatile private var running: Boolean = false
    @Volatile private var silent45Notified: Boolean = false // 45s 提示只发一次，收到下一条消息后复位
    /** 当前活链接（断线重连后替换）。 */
    private val currentWs = AtomicReference<DouyinWsSocket?>(null)
    // Epoch millis of the last received frame or successful connect; 0 means no connection has
    // been made yet, and the watchdog skips that case.
    private val lastMsgAt = AtomicLong(0)
    // Counts watchdog-forced reconnects over the collector's lifetime and is never reset; it only
    // feeds the status text.
    private val silentReconnects = AtomicLong(0)

    /** 房间号 + ttwid，由 start(roomId, ttwid) 注入。 */
    @Volatile private var roomId: String = ""
    @Volatile private var cookieTtwid: String = ""

    // Marks the one connect loop allowed to run; a later start() replaces it, so any older loop
    // thread fails isActiveLoop and exits.
    private val connectThread = AtomicReference<Thread?>(null)
    private val hbThread = AtomicReference<Thread?>(null)
    private val watchdogThread = AtomicReference<Thread?>(null)

    /** 启动抖音采集。 */
    fun start(roomId: String, ttwid: String) {
        // A second start() while running is ignored, so roomId and ttwid change only through a
        // start() after stop().
        if (running) return
        this.roomId = roomId
        this.cookieTtwid = ttwid
        // The thread is registered before it starts, so its first isActiveLoop check finds itself
        // as the current loop.
        val thread = Thread({ connectLoop() }, "douyin-collector")
        connectThread.set(thread)
        running = true
        thread.start()
    }

    /** 停止抖音连接 + 心跳 + 看门狗。 */
    fun stop() {
        // stop() does not join or interrupt threads: loops exit at their next check, and closing
        // the socket is what ends a blocking readLoop.
        running = false
        currentWs.get()?.closeQuietly()
        currentWs.set(null)
    }

    /** 切房：停掉旧链接。 */
    fun stopRoom() = stop()

    /** True while this collector runs and the calling thread is the current connect thread. */
    private fun isActiveLoop(): Boolean =
        running && connectThread.get() === Thread.currentThread()

    private fun connectLoop() {
        // Any failure in connectOnce, including open and signature errors, is reported and
        // followed by the same 5s wait as a normal disconnect.
        while (isActiveLoop()) {
            try {
                connectOnce()
            } catch (e: Throwable) {
                onStatus?.invoke("连接失败: ${e.message ?: e.javaClass.simpleName}")
            }
            if (!isActiveLoop()) break
            Thread.sleep(5_000) // 断开后 5s 再重连
        }
    }

    private fun connectOnce() {
        val rid = roomId
        // The signature is computed over the URL with an empty signature value; the same builder
        // then appends the result.
        val signature = try {
            signatureProvider(buildWsUrl(rid, ""))
        } catch (e: Throwable) {
            onStatus?.invoke("签名生成失败: ${e.message}")
            throw e
        }
        val fullUrl = buildWsUrl(rid, signature)
        onStatus?.invoke("正在连接直播间 room=$rid …")

        val ws = DouyinWsSocket.open(
            fullUrl,
            mapOf(
                "cookie" to "ttwid=$cookieTtwid",
                "user-agent" to userAgent,
            ),
        )
        // The open can block, so running is checked again; if stop() ran meanwhile, the new socket
        // is closed instead of published.
        if (!isActiveLoop()) {
            ws.closeQuietly(); return
        }
        currentWs.set(ws)
        // A second check after publishing covers a stop() that ran between the check above and
        // set(); compareAndSet clears only this socket.
        if (!isActiveLoop()) {
            currentWs.compareAndSet(ws, null); ws.closeQuietly(); return
        }
        // Seeding the time at connect makes the watchdog measure silence from the connect, not
        // from an older link.
        lastMsgAt.set(System.currentTimeMillis())
        silent45Notified = false

        // Every binary frame counts as activity, even one that later fails to decode.
        ws.onBinary = { data ->
            lastMsgAt.set(System.currentTimeMillis())
            silent45Notified = false
            processBinary(ws, data)
        }
        ws.onTransportError = { t -> onStatus?.invoke("WebSocket 错误: ${t?.message ?: "unknown"}") }
        onStatus?.invoke("WebSocket 连接成功")

        // 每次连上都拉起心跳 + 看门狗
        startHeartbeat(ws)
        startWatchdog(ws)

        // 阻塞读到断开
        try {
            ws.readLoop()
        } finally {
            if (running) onStatus?.invoke("WebSocket 已断开，准备重连")
            // compareAndSet makes only the path that still owns the socket clear and close it; if
            // stop() already nulled it, this does nothing.
            if (currentWs.compareAndSet(ws, null)) ws.closeQuietly()
        }
    }

    private fun startHeartbeat(ws: DouyinWsSocket) {
        // getAndSet installs the new thread and interrupts the previous connection's heartbeat,
        // which breaks it out of its sleep.
        hbThread.getAndSet(
            Thread {
                while (running && currentWs.get() === ws) {
                    try {
                        Thread.sleep(5_000)
                    } catch (_: InterruptedException) {
                        break
                    }
                    if (!running || currentWs.get() !== ws) break
                    try {
                        // Heartbeat frames always carry logId 0.
                        ws.sendPing(DouyinMessages.encodeFrame(0, "hb"))
                    } catch (e: Throwable) {
                        onStatus?.invoke("心跳发送失败，触发重连")
                        // Closing the socket ends readLoop in connectOnce, which leads to the
                        // reconnect.
                        ws.closeQuietly()
                        break
                    }
                }
            },
        )?.interrupt()
        hbThread.get()?.isDaemon = true
        hbThread.get()?.start()
    }

    private fun startWatchdog(ws: DouyinWsSocket) {
        // Replaces and interrupts the previous connection's watchdog, the same way the heartbeat
        // does.
        watchdogThread.getAndSet(
            Thread {
                while (running && currentWs.get() === ws) {
                    try {
                        Thread.sleep(10_000) // 每 10s 检查一次静默时长
                    } catch (_: InterruptedException) {
                        break
                    }
                    if (!running || currentWs.get() !== ws) break
                    val last = lastMsgAt.get()
                    if (last <= 0) continue
                    val now = System.currentTimeMillis()
                    val silent = now - last
                    // Example: last frame at t, checks every 10s. The check at t+50s sees 50000 >
                    // 45000 and sends the notice once. The first check past t+180s closes the
                    // socket, so the forced reconnect comes about 180–190s after the last frame.
                    if (silent > 45_000 && !silent45Notified) {
                        silent45Notified = true
                        onStatus?.invoke("直采疑似断网（静默45秒），切云端兜底")
                    }
                    if (silent > 180_000) {
                        silentReconnects.incrementAndGet()
                        onStatus?.invoke("疑似假死（静默 ${silentReconnects.get()} 次），强制重连")
                        ws.closeQuietly()
                        break
                    }
                }
            },
        )?.interrupt()
        watchdogThread.get()?.isDaemon = true
        watchdogThread.get()?.start()
    }

    /** 解帧 → gunzip → Response → 解 messages → 各 method 分发 → 交给 onEvent。 */
    private fun processBinary(ws: DouyinWsSocket, wsFrame: ByteArray) {
        // Frames that fail to decode or gunzip are dropped without a status message.
        val pushFrame = try {
            DouyinMessages.decodeFrame(wsFrame)
        } catch (_: Throwable) {
            return
        }
        val payload = try {
            gunzip(pushFrame.payload).let { DouyinMessages.decodeResponse(it) }
        } catch (_: Throwable) {
            return
        }
        // 服务端要求确认时回执
        if (payload.needAck && payload.internalExt.isNotEmpty()) {
            // The ack echoes internalExt back under the push frame's logId.
            try {
                ws.sendBinary(
                    DouyinMessages.encodeFrame(
                        pushFrame.logId,
                        "ack",
                        payload.internalExt.toByteArray(),
                    ),
                )
            } catch (_: Throwable) { /* 回执发不出也不影响事件分发 */ }
        }
        for (msg in payload.messages) {
            // Messages for which dispatch returns null are skipped.
            val event = DouyinMessages.dispatch(msg.method, msg.payload) ?: continue
            try {
                onEvent?.invoke(event)
            } catch (_: Throwable) { /* 单条事件处理失败不影响其余事件 */ }
        }
    }

    private fun gunzip(bytes: ByteArray): ByteArray {
        // An empty payload is returned as is, because GZIPInputStream throws on input with no gzip
        // header.
        if (bytes.isEmpty()) return bytes
        val gz = GZIPInputStream(ByteArrayInputStream(bytes))
        return gz.use { it.readBytes() }
    }

    companion object {
        /**
         * Sent as the user-agent header unless the constructor is given another.
         */
        const val DEFAULT_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0.0.0 Safari/537.36 Edg/140.0.0.0"

        /**
         * 拼 ws URL：roomId 填入 `wss_push_room_id` 和 `room_id`，末尾追加 signature。
         */
        fun buildWsUrl(roomId: String, signature: String): String {
            // The query is fixed apart from roomId, which is written into both internal_ext and
            // room_id.
            val base = "wss://webcast100-ws-web-lq.douyin.com/webcast/im/push/v2/?" +
                "app_name=douyin_web&version_code=180800&webcast_sdk_version=1.0.14-beta.0" +
                "&update_version_code=1.0.14-beta.0&compress=gzip&device_platform=web" +
                "&cookie_enabled=true&screen_width=1536&screen_height=864&browser_language=zh-CN" +
                "&browser_platform=Win32&browser_name=Mozilla" +
                "&browser_version=5.0%20(Windows%20NT%2010.0;%20Win64;%20x64)%20AppleWebKit/537.36%20(KHTML,%20like%20Gecko)%20Chrome/126.0.0.0%20Safari/537.36" +
                "&browser_online=true&tz_name=Asia/Shanghai" +
                "&cursor=d-1_u-1_fh-7392091211001140287_t-1721106114633_r-1" +
                "&internal_ext=internal_src:dim|wss_push_room_id:$roomId" +
                "|wss_push_did:7319483754668557238|first_req_ms:1721106114541" +
                "|fetch_time:1721106114633|seq:1|wss_info:0-1721106114633-0-0" +
                "|wrds_v:7392094459690748497" +
                "&host=https://live.douyin.com&aid=6383&live_id=1&did_rule=3&endpoint=live_pc" +
                "&support_wrds=1&user_unique_id=7319483754668557238&im_path=/webcast/im/fetch/" +
                "&identity=audience&need_persist_msg_count=15&insert_task_id=&live_reason=" +
                "&room_id=$roomId&heartbeatDuration=0"
            // The signature is appended as given, without URL encoding, as the last parameter.
            return "$base&signature=${signature}"
        }
    }
}
