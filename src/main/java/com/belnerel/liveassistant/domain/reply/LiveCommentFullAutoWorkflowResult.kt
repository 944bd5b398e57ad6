/*
 * Holds the outcome of one full-auto run: the updated task, audio and playback lists, a printable
 * summary and the per-stage counts.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.TtsAudioTask

data class LiveCommentFullAutoWorkflowResult(
    val updatedReplyTasks: List<LiveCommentReplyTask>,
    val updatedAudioTasks: List<TtsAudioTask>,
    val updatedPlaybackItems: List<LiveCommentPlaybackItem>,
    val summaryText: String,
    val modelCount: Int,
    val newAudioTaskCount: Int,
    val ttsSuccessCount: Int,
    val playbackDoneCount: Int
)
