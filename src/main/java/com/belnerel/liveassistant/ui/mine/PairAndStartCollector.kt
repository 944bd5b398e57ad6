/*
 * Tries to discover and pair with a collector, saves the result into the "standalone_danmaku"
 * connector settings, and reports the outcome with a long Toast. Discovery failures and empty
 * results end in the same "not found" Toast, and stored settings stay unchanged. On success, the
 * existing entry for that config id is copied, or a default one is created, and then saved. A
 * blank token still saves the connection, but the status text and Toast tell the user to enter the
 * token manually.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.domain.live.CollectorAutoPairer
import com.belnerel.liveassistant.domain.live.LiveCommentConnectMode
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import kotlinx.coroutines.flow.first

internal suspend fun pairAndStartCollector(pairCtx: Context) {
    // 用 runCatching 兜住异常，保证按钮总有 Toast 反馈。
    val result = runCatching { CollectorAutoPairer.discoverAndPair() }.getOrNull()
    // A null here covers both an exception from discovery and no collector found, so nothing is
    // saved in either case.
    if (result == null) {
        Toast.makeText(
            pairCtx, "未发现采集器：请在电脑上启动「直播数据看板」并确保手机与电脑同一网络", Toast.LENGTH_LONG
        ).show()
        return
    }
    val store = LiveCommentConnectorSettingsStore(pairCtx)
    // first() reads only the current snapshot of the settings list, and matching by configId means
    // no other entry is touched.
    val existing = store.settingsFlow.first().firstOrNull { it.configId == "standalone_danmaku" }
        ?: LiveCommentConnectorSettings("standalone_danmaku")
    // copy keeps any fields of an existing entry not listed here; enabled and HTTP_POLL mode are
    // always forced.
    val updated = existing.copy(
        enabled = true,
        mode = LiveCommentConnectMode.HTTP_POLL,
        liveRoomId = result.liveRoomId,
        serverUrl = result.serverUrl,
        collectorToken = result.token,
        lastStatusText = if (result.token.isBlank())
            "已连接采集器，需到「弹幕接入」手动填写采集器 Token"
        else
            "快速开始自动连接采集器成功",
        updatedAt = System.currentTimeMillis(),
    )
    store.saveSettings(updated)

    // 配对结果用 Toast 反馈。
    val message = if (result.token.isBlank()) {
        "已连接采集器（${result.serverUrl}）。电脑看板控制台会显示「采集器 Token」，请到 我的→设置→弹幕接入 手动填写后即可开播"
    } else {
        "已自动连接采集器（${result.serverUrl}），可直接开播"
    }
    Toast.makeText(
        pairCtx,
        message,
        Toast.LENGTH_LONG,
    ).show()
}
