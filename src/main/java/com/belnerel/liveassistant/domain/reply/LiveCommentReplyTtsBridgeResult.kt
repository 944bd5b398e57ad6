/*
 * Holds the outcome of buildAudioTasks. createdCount comes from newAudioTasks, and summaryText
 * formats the created and skipped counts.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.TtsAudioTask

data class LiveCommentReplyTtsBridgeResult(
    val newAudioTasks: List<TtsAudioTask>,
    val updatedReplyTasks: List<LiveCommentReplyTask>,
    val skippedCount: Int
) {
    val createdCount: Int
        get() = newAudioTasks.size

    fun summaryText(): String {
        return "已创建 ${createdCount} 条TTS音频任务｜跳过 ${skippedCount} 条"
    }
}
