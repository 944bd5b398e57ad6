/*
 * Builds a click handler that saves the standalone danmaku connector record and then starts or
 * stops polling. DanmakuConnectorAction captures the Compose states and, when invoked as a plain
 * () -> Unit, passes them to runDanmakuConnectorAction. That function launches one coroutine in
 * the given scope. The coroutine reads the stored list once and merges the form values into the
 * standalone_danmaku entry. It saves the entry, and only then changes polling and updates the
 * status text.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.domain.live.DanmakuPollingManager
import com.belnerel.liveassistant.domain.live.LiveCommentConnectMode
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Stores the short connector form in the standalone record (the one pairAndStartCollector fills),
 * then starts polling when it is enabled and stops it otherwise.
 */
internal fun runDanmakuConnectorAction(
    scope: CoroutineScope,
    enabledState: MutableState<Boolean>,
    modeState: MutableState<LiveCommentConnectMode>,
    serverUrlTextState: MutableState<String>,
    tokenTextState: MutableState<String>,
    context: Context,
    statusTextState: MutableState<String>,
) {
    scope.launch {
        val store = LiveCommentConnectorSettingsStore(context)
        // first() takes a single snapshot of the stored list instead of collecting the flow, so
        // the coroutine ends. When no entry has configId standalone_danmaku, a new default record
        // with that id is used.
        val existing = store.settingsFlow.first().firstOrNull { it.configId == "standalone_danmaku" }
            ?: LiveCommentConnectorSettings("standalone_danmaku")
        // copy keeps every field the form does not cover, such as platform or liveRoomId, from the
        // existing record. The URL and token are trimmed so surrounding spaces are not stored.
        val updated = existing.copy(
            enabled = enabledState.value,
            mode = modeState.value,
            serverUrl = serverUrlTextState.value.trim(),
            accessToken = tokenTextState.value.trim(),
            updatedAt = System.currentTimeMillis(),
        )
        // The save is awaited before polling starts or stops, so the status message is set only
        // after the record is written.
        store.saveSettings(updated)
        if (updated.enabled) {
            DanmakuPollingManager.start(context)
            statusTextState.value = "弹幕接入已保存并启动"
        } else {
            DanmakuPollingManager.stop()
            statusTextState.value = "弹幕接入已关闭"
        }
    }
}

class DanmakuConnectorAction(
    private val scope: CoroutineScope,
    private val enabledState: MutableState<Boolean>,
    private val modeState: MutableState<LiveCommentConnectMode>,
    private val serverUrlTextState: MutableState<String>,
    private val tokenTextState: MutableState<String>,
    private val context: Context,
    private val statusTextState: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        runDanmakuConnectorAction(
            scope, enabledState, modeState, serverUrlTextState,
            tokenTextState, context, statusTextState
        )
    }
}
