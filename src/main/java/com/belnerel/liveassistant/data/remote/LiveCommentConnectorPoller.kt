/*
 * Runs one poll cycle of the live comment connector. It checks the settings, fetches through the
 * client and parses the payload into events. It can then ingest and acknowledge those events
 * before folding everything into a LiveCommentConnectorPollResult. Each failed check returns early
 * with its own message instead of going on. The client is the only state held.
 */
package com.belnerel.liveassistant.data.remote

import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import com.belnerel.liveassistant.domain.live.LiveCommentEventParser
import com.belnerel.liveassistant.domain.live.LiveCommentIngestor
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.KnowledgeBase

/**
 * The client defaults to a new LiveCommentConnectorClient, and a caller can pass its own instead.
 */
class LiveCommentConnectorPoller(
    private val client: LiveCommentConnectorClient = LiveCommentConnectorClient()
) {
    suspend fun pollOnce(
        settings: LiveCommentConnectorSettings,
        keywordModule: DirectorTtsModuleConfig?,
        normalCommentModule: DirectorTtsModuleConfig?,
        basicSettings: DirectorBasicSettings,
        boundKnowledgeBase: KnowledgeBase?
    ): LiveCommentConnectorPollResult {
        // Settings checks come first, so a disabled or addressless connector never calls the
        // client, and statusCode stays 0 in these results.
        if (!settings.enabled) {
            return LiveCommentConnectorPollResult(
                success = false,
                message = "弹幕接入未启用"
            )
        }
        if (settings.serverUrl.isBlank()) {
            return LiveCommentConnectorPollResult(
                success = false,
                message = "服务器地址为空"
            )
        }

        val fetched = client.fetchOnce(settings)
        // A failed fetch fails the poll, with the client's message appended and its status code
        // kept.
        if (!fetched.success) {
            return LiveCommentConnectorPollResult(
                success = false,
                message = "拉取失败：${fetched.message}",
                statusCode = fetched.statusCode
            )
        }

        // settings.maxBatchSize is passed to the parser as its batch limit.
        val events = LiveCommentEventParser.parseServerPayload(
            payload = fetched.payload,
            configId = basicSettings.configId,
            platform = settings.platform,
            liveRoomId = settings.liveRoomId,
            maxBatchSize = settings.maxBatchSize
        )

        // Parsing no events still counts as success, so an empty batch is not reported as a
        // failure.
        if (events.isEmpty()) {
            return LiveCommentConnectorPollResult(
                success = true,
                message = "拉取成功，但没有解析到弹幕。状态码：${fetched.statusCode}",
                statusCode = fetched.statusCode
            )
        }

        // With autoProcess off, the parsed events are returned as they are, with no ingestion and
        // no acknowledgement.
        if (!settings.autoProcess) {
            return LiveCommentConnectorPollResult(
                success = true,
                message = "拉取 ${events.size} 条｜未自动处理",
                statusCode = fetched.statusCode,
                events = events
            )
        }

        // Each ingested item carries an event, a log, a task and a shouldSpeak flag, and the
        // nullable modules are passed through unchanged.
        val ingested = LiveCommentIngestor.ingestBatch(
            events = events,
            keywordModule = keywordModule,
            normalCommentModule = normalCommentModule,
            basicSettings = basicSettings,
            boundKnowledgeBase = boundKnowledgeBase
        )

        // Acknowledgement runs only after ingestion and uses the ids of every parsed event; its
        // return value is not used.
        client.acknowledgeBuiltInEvents(
            settings = settings,
            eventIds = events.map { it.id }
        )

        // For example, 5 ingested items with 2 flagged shouldSpeak give counts 5 and 2 in the
        // message and shouldSpeakCount = 2.
        val shouldSpeakCount = ingested.count { it.shouldSpeak }
        return LiveCommentConnectorPollResult(
            success = true,
            message = "拉取并处理 ${ingested.size} 条｜需要播报 $shouldSpeakCount 条",
            statusCode = fetched.statusCode,
            events = ingested.map { it.event },
            logs = ingested.map { it.log },
            tasks = ingested.map { it.task },
            shouldSpeakCount = shouldSpeakCount,
            autoProcessed = true
        )
    }
}
