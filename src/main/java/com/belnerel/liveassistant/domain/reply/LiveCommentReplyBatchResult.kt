/*
 * Holds the batch rows with their per-route counts and renders a three-line summary.
 */
package com.belnerel.liveassistant.domain.reply

data class LiveCommentReplyBatchResult(
    val rows: List<LiveCommentReplyBatchRow>,
    val ignoredCount: Int,
    val keywordCount: Int,
    val knowledgeCount: Int,
    val modelCount: Int,
    val fallbackCount: Int,
    val blockedCount: Int
) {
    val totalCount: Int
        get() = rows.size

    /**
     * Derived from each task's status rather than the decision, so it need not equal totalCount
     * minus ignoredCount.
     */
    val shouldSpeakCount: Int
        get() = rows.count { it.task.status != LiveCommentReplyTaskState.IGNORED }

    fun summaryText(): String = buildString {
        appendLine("共处理 $totalCount 条弹幕")
        appendLine("需要播报 $shouldSpeakCount 条｜忽略 $ignoredCount 条")
        append("关键词 $keywordCount｜知识库 $knowledgeCount｜大模型 $modelCount｜兜底 $fallbackCount｜安全拦截 $blockedCount")
    }.trim()
}
