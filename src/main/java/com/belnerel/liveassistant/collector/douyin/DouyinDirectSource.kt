/*
 * Runs one phone-side collection session for a live room. It resolves the room, connects a
 * DouyinRoomCollector to the backend signer and the caller's callbacks, then parks the calling
 * thread. stop may run on another thread, before, during or after startup; the two sides meet
 * through a one-shot latch and a volatile collector reference.
 */
package com.belnerel.liveassistant.collector.douyin

import android.content.Context
import com.belnerel.liveassistant.data.local.BossBackendSettings
import java.util.concurrent.CountDownLatch

/**
 * 手机直采源：解析直播间 → 后端签名 → [DouyinRoomCollector] 直连抖音弹幕通道。
 * [startBlocking] 一直阻塞到 [stop]；解析失败时直接返回（由云端采集兜底）。
 */
class DouyinDirectSource(
    context: Context,
    private val backendSettings: BossBackendSettings,
    private val liveWebRoomUrl: String,
    private val onEvent: (DouyinLiveEvent) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    /**
     * Only stop counts this down, and it never goes back up, so after stop a later startBlocking
     * returns without starting.
     */
    private val stopped = CountDownLatch(1)
    @Volatile private var collector: DouyinRoomCollector? = null

    fun startBlocking() {
        val resolved = try {
            DouyinRoomResolver.resolve(liveWebRoomUrl)
        } catch (e: Throwable) {
            onStatus("直采：直播间解析失败（${e.message ?: e.javaClass.simpleName}）")
            return
        }
        if (resolved.roomId.isBlank()) {
            onStatus("直采：直播间解析失败（房间不在播？）")
            return
        }
        val c = DouyinRoomCollector(
            signatureProvider = BackendWssSignatureProvider(backendSettings.baseUrl, backendSettings.token),
        )
        c.onEvent = onEvent
        // Forwards every collector status and adds one extra success line when the text contains
        // the connected marker.
        c.onStatus = { st ->
            onStatus(st)
            if (st.contains("连接成功")) onStatus("直采：手机直连已成功 room=${resolved.roomId}")
        }
        collector = c
        // stop() may have run during resolving; then nothing is started.
        if (stopped.count == 0L) return
        c.start(resolved.roomId, resolved.ttwid)
        // Blocks until stop. The collector is stopped here as well as in stop, which covers a stop
        // that ran before collector was assigned.
        stopped.await()
        c.stop()
    }

    fun stop() {
        stopped.countDown()
        collector?.stop()
    }
}
