/*
 * Snapshots the whole connector form into one settings record through currentSettings, writes it
 * to the store and then starts the polling manager. Unlike runDanmakuConnectorAction, it calls
 * start whatever value enabledState holds.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.domain.live.DanmakuPollingManager
import com.belnerel.liveassistant.domain.live.LiveCommentConnectMode

suspend fun startConnectorPolling(
    store: LiveCommentConnectorSettingsStore,
    context: Context,
    enabledState: MutableState<Boolean>,
    platformTextState: MutableState<String>,
    liveRoomTextState: MutableState<String>,
    modeState: MutableState<LiveCommentConnectMode>,
    serverUrlTextState: MutableState<String>,
    tokenTextState: MutableState<String>,
    collectorTokenTextState: MutableState<String>,
    useOwnServerState: MutableState<Boolean>,
    pollingSecondsTextState: MutableState<String>,
    autoProcessState: MutableState<Boolean>,
    maxBatchTextState: MutableState<String>,
    statusTextState: MutableState<String>,
) {
    val settings = currentSettings(
        enabledState, platformTextState, liveRoomTextState,
        modeState, serverUrlTextState, tokenTextState,
        collectorTokenTextState, useOwnServerState, pollingSecondsTextState,
        autoProcessState, maxBatchTextState,
        statusTextState
    )
    // The save is awaited first, so start is called only after the record built from the form has
    // been written.
    store.saveSettings(settings)
    DanmakuPollingManager.start(context)
}
