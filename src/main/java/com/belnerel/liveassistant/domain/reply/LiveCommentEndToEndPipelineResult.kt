package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.TtsAudioTask

/**
 * 端到端闭环模拟结果。
 *
 * @param updatedReplyTasks 回复生成与 TTS 同步后的评论回复任务。
 * @param updatedAudioTasks 创建并模拟完成后的 TTS 音频任务。
 * @param newPlaybackItems 新增的播放队列项目。
 * @param summaryText 简要摘要。
 */
data class LiveCommentEndToEndPipelineResult(
    val updatedReplyTasks: List<LiveCommentReplyTask>,
    val updatedAudioTasks: List<TtsAudioTask>,
    val newPlaybackItems: List<LiveCommentPlaybackItem>,
    val summaryText: String
)
