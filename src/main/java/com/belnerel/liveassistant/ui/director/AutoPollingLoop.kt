/*
 * Runs the live comment auto polling cycle. Each pass rereads the connector settings and stops
 * with a status message if they no longer allow HTTP polling. Otherwise it polls once and sends
 * the result to the event, log and task stores and to the shared UI state. The loop both reads the
 * enabled flag and clears it itself when it gives up.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.data.local.LiveCommentEventStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.data.remote.LiveCommentConnectorPoller
import com.belnerel.liveassistant.domain.live.LiveCommentConnectMode
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.KnowledgeBase

import kotlinx.coroutines.delay

/**
 * Polls the comment connector repeatedly while auto polling is enabled, storing the
 * received events, logs and tasks and waiting the configured interval between polls.
 */
suspend fun autoPollingLoop(
    currentSettingsForUi: () -> LiveCommentConnectorSettings,
    modules: List<DirectorTtsModuleConfig>,
    connectorPoller: LiveCommentConnectorPoller,
    basicSettings: DirectorBasicSettings,
    boundKnowledgeBase: KnowledgeBase?,
    eventStore: LiveCommentEventStore,
    connectorStore: LiveCommentConnectorSettingsStore,
    autoPollingEnabled: MutableState<Boolean>,
    autoPollingLastText: MutableState<String>,
    logStore: LiveCommentReplyLogStore,
    taskStore: LiveCommentReplyTaskStore,
    autoPollingCount: MutableState<Int>,
    connectorStatusText: MutableState<String>
) {
    // The flag is checked only at the top of each pass, so switching it off ends the loop after
    // the current poll and delay finish.
    while (autoPollingEnabled.value) {
        val settings = currentSettingsForUi()
        // Settings are reread every pass, so disabling access, changing the mode or clearing the
        // URL while running stops the loop on the next pass; each stop clears the flag before
        // returning.
        if (!settings.enabled) {
            autoPollingLastText.value = "自动轮询已停止：弹幕接入未启用"
            autoPollingEnabled.value = false
            return
        }
        if (settings.mode != LiveCommentConnectMode.HTTP_POLL) {
            autoPollingLastText.value = "自动轮询已停止：接入模式不是HTTP轮询"
            autoPollingEnabled.value = false
            return
        }
        if (settings.serverUrl.isBlank()) {
            autoPollingLastText.value = "自动轮询已停止：服务器地址为空"
            autoPollingEnabled.value = false
            return
        }
        // Passes the first module keyed comment_keyword and the first keyed comment_latest, or
        // null where none matches.
        val result = connectorPoller.pollOnce(
            settings,
            modules.firstOrNull { module -> module.moduleKey == "comment_keyword" },
            modules.firstOrNull { module -> module.moduleKey == "comment_latest" },
            basicSettings,
            boundKnowledgeBase
        )
        if (result.events.isNotEmpty()) {
            eventStore.appendEvents(result.events)
        }
        result.logs.forEach { log -> logStore.appendLog(log) }
        result.tasks.forEach { task -> taskStore.appendTask(task) }
        // Adds only this poll's event count to the running total, so 3 events and then 2 gives 5.
        autoPollingCount.value = autoPollingCount.value + result.events.size
        autoPollingLastText.value = result.message
        connectorStatusText.value = result.message
        saveConnectorSettings(connectorStore, settings.copy(lastStatusText = result.message))
        // A pollingSeconds of 0 or less is raised to 1, giving a 1000 ms wait, while 5 gives 5000
        // ms.
        delay(settings.pollingSeconds.coerceAtLeast(1) * 1000L)
    }
}
