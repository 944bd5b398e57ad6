/*
 * Turns pasted multi-line comment text into reply decisions plus per-route totals. The parse
 * method splits the text into viewer and content items. The process method then asks
 * LiveCommentReplyEngine for one decision per item. It hands that same decision to both the task
 * factory and the log builder, so every row's three parts agree. The counts are tallied from the
 * finished rows.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.KnowledgeBase

object LiveCommentReplyBatchProcessor {
    /**
     * Blank input yields an empty list. The index given to parseLine counts only non-blank lines,
     * and at most 200 items are kept, in input order.
     */
    fun parse(rawText: String): List<LiveCommentReplyBatchItem> {
        if (rawText.isBlank()) return emptyList()
        return rawText
            .replace("\r\n", "\n")
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .mapIndexed { index, line -> parseLine(index, line) }
            .filter { it.content.isNotBlank() }
            .take(200)
    }

    fun process(
        rawText: String,
        configId: String,
        keywordModule: DirectorTtsModuleConfig?,
        normalCommentModule: DirectorTtsModuleConfig?,
        basicSettings: DirectorBasicSettings,
        boundKnowledgeBase: KnowledgeBase?
    ): LiveCommentReplyBatchResult {
        // Each item is decided exactly once, and that decision is reused for the row's task and
        // log.
        val rows = parse(rawText).map { item ->
            val decision = LiveCommentReplyEngine.decide(
                input = LiveCommentReplyInput(
                    viewerName = item.viewerName,
                    content = item.content
                ),
                keywordModule = keywordModule,
                normalCommentModule = normalCommentModule,
                basicSettings = basicSettings,
                boundKnowledgeBase = boundKnowledgeBase
            )
            // The task also receives basicSettings.ignoredCommentKeywords as its custom terms.
            LiveCommentReplyBatchRow(
                item = item,
                decision = decision,
                task = LiveCommentReplyTaskFactory.fromDecision(
                    configId = configId,
                    viewerName = item.viewerName,
                    content = item.content,
                    decision = decision,
                    customTerms = basicSettings.ignoredCommentKeywords
                ),
                log = LiveCommentReplyRuntime.buildLog(
                    configId = configId,
                    viewerName = item.viewerName,
                    content = item.content,
                    decision = decision
                )
            )
        }

        // Each count is a separate pass over the rows, matching one route value.
        return LiveCommentReplyBatchResult(
            rows = rows,
            ignoredCount = rows.count { it.decision.type == LiveCommentReplyRoute.IGNORE },
            keywordCount = rows.count { it.decision.type == LiveCommentReplyRoute.KEYWORD_REPLY },
            knowledgeCount = rows.count { it.decision.type == LiveCommentReplyRoute.KNOWLEDGE_REPLY },
            modelCount = rows.count { it.decision.type == LiveCommentReplyRoute.MODEL_GENERAL_REPLY },
            fallbackCount = rows.count { it.decision.type == LiveCommentReplyRoute.FALLBACK_REPLY },
            blockedCount = rows.count { it.decision.type == LiveCommentReplyRoute.BLOCKED_SAFE_REPLY }
        )
    }

    // Splits "viewer<separator>content"; lines without a usable split get a numbered viewer name.
    private fun parseLine(index: Int, line: String): LiveCommentReplyBatchItem {
        // The separator is chosen by this list's order, not by where it appears in the line:
        // "A|B：C" splits on "：", giving viewer "A|B" and content "C".
        val separators = listOf("：", ":", "｜", "|")
        val separator = separators.firstOrNull { line.contains(it) }
        if (separator != null) {
            // Both calls use the first occurrence, so the content may still contain the same
            // separator.
            val viewer = line.substringBefore(separator).trim()
            val content = line.substringAfter(separator).trim()
            // If either side is blank, the whole line falls through to the numbered fallback
            // below; otherwise the viewer name is cut to 20 characters.
            if (viewer.isNotBlank() && content.isNotBlank()) {
                return LiveCommentReplyBatchItem(
                    viewerName = viewer.take(20),
                    content = content
                )
            }
        }
        // The fallback name is one-based: the third non-blank line becomes 观众3, with the untouched
        // line as content.
        return LiveCommentReplyBatchItem(
            viewerName = "观众${index + 1}",
            content = line
        )
    }

    /**
     * Ten example lines in viewer-full-width-colon-content form, ready to pass to parse.
     */
    fun sampleText(): String =
        "小王：这个苹果15能用吗\n" +
            "阿明：多少钱\n" +
            "丽丽：什么时候发货\n" +
            "老张：有运费险吗\n" +
            "小李：怎么加微信\n" +
            "宝妈：这个颜色会不会掉色\n" +
            "创业哥：售后怎么处理\n" +
            "路人甲：1号链接是这个吗\n" +
            "小周：可以无线充电吗\n" +
            "小陈：有没有镜头膜"
}
