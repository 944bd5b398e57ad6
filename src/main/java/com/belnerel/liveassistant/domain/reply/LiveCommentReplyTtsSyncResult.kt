/*
 * Carries the synced reply tasks and one count per outcome. summaryText formats the three counts
 * into a single status line.
 */
package com.belnerel.liveassistant.domain.reply

data class LiveCommentReplyTtsSyncResult(
    val updatedTasks: List<LiveCommentReplyTask>,
    val readyToPlayCount: Int,
    val failedCount: Int,
    val unchangedCount: Int
) {
    fun summaryText(): String {
        return "同步完成｜待播放 $readyToPlayCount 条｜失败 $failedCount 条｜未变化 $unchangedCount 条"
    }
}
