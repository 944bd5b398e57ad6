package com.belnerel.liveassistant.domain.reply

data class LiveCommentPlaybackQueueBuildResult(
    val newItems: List<LiveCommentPlaybackItem>,
    val skippedCount: Int
) {
    fun summaryText(): String {
        return "已加入播放队列 ${newItems.size} 条｜跳过 $skippedCount 条"
    }
}
