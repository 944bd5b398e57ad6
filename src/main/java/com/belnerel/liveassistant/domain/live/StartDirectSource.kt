package com.belnerel.liveassistant.domain.live

import android.content.Context
import android.util.Log
import com.belnerel.liveassistant.collector.douyin.DouyinDirectSource
import com.belnerel.liveassistant.data.local.BossBackendSettings

internal fun startDirectSource(ctx: Context, backend: BossBackendSettings, web: String) {
    val ds = DouyinDirectSource(
        context = ctx,
        backendSettings = backend,
        liveWebRoomUrl = web,
        onEvent = { ev ->
            DanmakuPollingManager.enqueueDirectEvent(ev)
        },
        onStatus = { st ->
            DanmakuPollingManager.directStatusText = st
            // 直采健康：连接成功 → healthy=true；断开/失败/错误/静默/重连/兜底 → healthy=false
            val isHealthy = st.contains("连接成功")
            val isUnhealthy = st.contains("断开") || st.contains("失败") || st.contains("错误") ||
                st.contains("静默") || st.contains("强制重连") || st.contains("兜底") || st.contains("解析失败")
            if (isHealthy) DanmakuPollingManager.directHealthy = true
            else if (isUnhealthy) DanmakuPollingManager.directHealthy = false
            if (st.contains("直采：手机直连已成功")) {
                Log.i("BossDanmaku", "direct: $st")
                DanmakuPollingManager._lastMessage.value = "数据源：手机直采已连上（秒级）"
            } else if ((isUnhealthy && st.contains("兜底")) || st.contains("解析失败")) {
                Log.w("BossDanmaku", "direct: $st")
                DanmakuPollingManager._lastMessage.value = "直采暂不可用，已走云端采集兜底"
            }
        },
    )
    // Set before startBlocking, so the source is reachable while it runs.
    DanmakuPollingManager.directSource = ds
    ds.startBlocking()
}
