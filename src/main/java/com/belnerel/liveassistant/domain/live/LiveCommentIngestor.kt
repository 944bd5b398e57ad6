/*
 * Turns one incoming live comment into a reply decision, a reply task and a log entry, and returns
 * a copy of the event marked as processed. ingest asks LiveCommentReplyEngine.decide for one
 * decision from the viewer name and content plus the keyword module, normal-comment module, basic
 * settings and knowledge base. That same decision feeds both the task factory and the log builder,
 * so the task and the log describe the same route. ingestBatch runs ingest on each event in list
 * order with one shared configuration.
 */
package com.belnerel.liveassistant.domain.live

import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.KnowledgeBase
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyEngine
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyInput
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyRuntime
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskFactory

/**
 * 弹幕入站管线：原始 [LiveCommentEvent] → 匹配 → 决策 → [LiveCommentReplyTask]。
 *
 * 匹配规则复用 [LiveCommentReplyEngine]。
 *
 * 本类不做网络、不做权限、不做播放。
 */
object LiveCommentIngestor {

    /**
     * Null modules and a null knowledge base are handed unchanged to decide; the caller's event
     * object is never modified, only copied.
     */
    fun ingest(
        event: LiveCommentEvent,
        keywordModule: DirectorTtsModuleConfig?,
        normalCommentModule: DirectorTtsModuleConfig?,
        basicSettings: DirectorBasicSettings,
        boundKnowledgeBase: KnowledgeBase?
    ): LiveCommentIngestResult {
        // Matching sees only viewer name and content, so configId has no influence on which route
        // is chosen.
        val decision = LiveCommentReplyEngine.decide(
            input = LiveCommentReplyInput(
                viewerName = event.viewerName,
                content = event.content
            ),
            keywordModule = keywordModule,
            normalCommentModule = normalCommentModule,
            basicSettings = basicSettings,
            boundKnowledgeBase = boundKnowledgeBase
        )
        // The task and the log both carry the event's configId.
        val task = LiveCommentReplyTaskFactory.fromDecision(
            configId = event.configId,
            viewerName = event.viewerName,
            content = event.content,
            decision = decision,
            customTerms = basicSettings.ignoredCommentKeywords
        )
        // processedAt comes from the wall clock at this call, so ingesting the same event twice
        // yields two different timestamps.
        val consumed = event.copy(processed = true, processedAt = System.currentTimeMillis())
        // shouldSpeak compares the status name with the text "IGNORED". Renaming that
        // constant would make every task enqueue.
        return LiveCommentIngestResult(
            event = consumed,
            log = LiveCommentReplyRuntime.buildLog(
                configId = event.configId,
                viewerName = event.viewerName,
                content = event.content,
                decision = decision
            ),
            task = task,
            routeText = decision.type.text,
            shouldSpeak = task.status.name != "IGNORED"
        )
    }

    /** 逐条调用 [ingest] 批量摄入。 */
    fun ingestBatch(
        events: List<LiveCommentEvent>,
        keywordModule: DirectorTtsModuleConfig?,
        normalCommentModule: DirectorTtsModuleConfig?,
        basicSettings: DirectorBasicSettings,
        boundKnowledgeBase: KnowledgeBase?
    ): List<LiveCommentIngestResult> = events.map {
        // Results keep the input order and an empty list gives an empty list; each event gets its
        // own processedAt.
        ingest(it, keywordModule, normalCommentModule, basicSettings, boundKnowledgeBase)
    }
}
