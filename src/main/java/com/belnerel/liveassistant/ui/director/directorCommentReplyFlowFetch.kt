/*
 * Runs one connector poll and records its outcome. The client fetches once with nextSettings; on
 * success the payload is parsed into events, which are either run through LiveCommentIngestor and
 * stored with their logs and tasks, or stored unprocessed when autoProcess is off. Every path
 * writes one message to connectorFetchResultText, copies it into connectorStatusText and saves
 * nextSettings with that message as lastStatusText. isConnectorFetching is cleared as soon as the
 * fetch returns, before any parsing or storage.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.data.local.LiveCommentEventStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.data.remote.LiveCommentConnectorClient
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import com.belnerel.liveassistant.domain.live.LiveCommentEventParser
import com.belnerel.liveassistant.domain.live.LiveCommentIngestor
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.KnowledgeBase

internal suspend fun directorCommentReplyFlowFetch(
    connectorClient: LiveCommentConnectorClient,
    nextSettings: LiveCommentConnectorSettings,
    connectorStore: LiveCommentConnectorSettingsStore,
    basicSettings: DirectorBasicSettings,
    modules: List<DirectorTtsModuleConfig>,
    boundKnowledgeBase: KnowledgeBase?,
    eventStore: LiveCommentEventStore,
    isConnectorFetching: MutableState<Boolean>,
    connectorFetchResultText: MutableState<String>,
    connectorStatusText: MutableState<String>,
    logStore: LiveCommentReplyLogStore,
    taskStore: LiveCommentReplyTaskStore
) {
    val result = connectorClient.fetchOnce(nextSettings)
    // Cleared before parsing and storing, so the label leaves its in-progress text while those
    // later suspend calls may still be running.
    isConnectorFetching.value = false

    if (result.success) {
                // Events are tagged with the basic settings' config id and the connector's
                // platform and room, and maxBatchSize is handed to the parser as its batch limit.
                val events = LiveCommentEventParser.parseServerPayload(
                    payload = result.payload,
                    configId = basicSettings.configId,
                    platform = nextSettings.platform,
                    liveRoomId = nextSettings.liveRoomId,
                    maxBatchSize = nextSettings.maxBatchSize
                )

                // An empty parse still counts as a reached server: the status code is reported and
                // the settings are saved, but nothing is stored.
                if (events.isEmpty()) {
                    connectorFetchResultText.value = "拉取成功，但没有解析到弹幕。状态码：${result.statusCode}"
                    connectorStatusText.value = connectorFetchResultText.value
                    connectorStore.saveSettings(
                        nextSettings.copy(
                            lastStatusText = connectorFetchResultText.value
                        )
                    )
                    return
                }

                if (nextSettings.autoProcess) {
                    // Each role takes the first module with the matching key; if no module
                    // matches, null is passed to ingestBatch for that role.
                    val keywordModule = modules.firstOrNull { module ->
                        module.moduleKey == "comment_keyword"
                    }
                    val latestModule = modules.firstOrNull { module ->
                        module.moduleKey == "comment_latest"
                    }
                    val ingestResults = LiveCommentIngestor.ingestBatch(
                        events = events,
                        keywordModule = keywordModule,
                        normalCommentModule = latestModule,
                        basicSettings = basicSettings,
                        boundKnowledgeBase = boundKnowledgeBase
                    )
                    // Events go in as one batch, then each result's log and task follow in list
                    // order, the same order appendIngestResults uses.
                    eventStore.appendEvents(ingestResults.map { ingestResult -> ingestResult.event })
                    ingestResults.forEach { ingestResult ->
                        logStore.appendLog(ingestResult.log)
                        taskStore.appendTask(ingestResult.task)
                    }
                    // For example, 5 results of which 2 have shouldSpeak set produce the counts 5
                    // and 2 in this message.
                    connectorFetchResultText.value =
                        "拉取并处理 ${ingestResults.size} 条｜需要播报 ${ingestResults.count { it.shouldSpeak }} 条"
                } else {
                    // Without autoProcess, the parsed events are kept, but no logs or tasks are
                    // created.
                    eventStore.appendEvents(events)
                    connectorFetchResultText.value = "拉取 ${events.size} 条｜未自动处理"
                }
                connectorStatusText.value = connectorFetchResultText.value
                connectorStore.saveSettings(
                    nextSettings.copy(
                        lastStatusText = connectorFetchResultText.value
                    )
                )
    } else {
                    // A failed fetch stores no events; only result.message is reported and saved
                    // as the last status.
                    connectorFetchResultText.value = "拉取失败：${result.message}"
                    connectorStatusText.value = connectorFetchResultText.value
                    connectorStore.saveSettings(
                        nextSettings.copy(
                            lastStatusText = connectorFetchResultText.value
                        )
                    )
    }
}
