package com.belnerel.liveassistant.domain.live

import android.content.Context

import kotlinx.coroutines.delay

/**
 * 租约心跳循环。每 tick：
 *  1. 确保仍在运行（否则退出）；
 *  2. 至少等 5s（防过密心跳），到点后再次确认运行中；
 *  3. `runCatching { heartbeatDirector }`，单次心跳失败不破坏循环。
 */
internal suspend fun startLeaseHeartbeat(ctx: Context) {
    while (true) {
        if (!DanmakuPollingManager._running.value) return
        val heartbeatMs = DanmakuPollingManager.leaseSnapshot().heartbeatInMs.coerceAtLeast(5_000L)
        delay(heartbeatMs)
        // Checked again after the delay, so a stop during the wait sends no further heartbeat.
        if (!DanmakuPollingManager._running.value) return
        runCatching { DanmakuPollingManager.heartbeatDirector(ctx) }
    }
}
