/*
 * Summarizes one live comment run as a short multi-line text report by counting items per status
 * across four lists: comment events (total only), reply tasks, TTS audio tasks and playback items.
 * It keeps no state. Each call scans the lists again, once per counted status, and formats the
 * counts into fixed lines.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.live.LiveCommentEvent
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask

object LiveCommentRunReportBuilder {
    fun buildReport(
        events: List<LiveCommentEvent>,
        replyTasks: List<LiveCommentReplyTask>,
        audioTasks: List<TtsAudioTask>,
        playbackItems: List<LiveCommentPlaybackItem>
    ): String {
        // Each status is counted on its own, so a task whose status is none of these six would
        // show only in the total on the reply task line.
        val waitingModel = replyTasks.count { it.status == LiveCommentReplyTaskState.WAITING_MODEL }
        val waitingTts = replyTasks.count { it.status == LiveCommentReplyTaskState.WAITING_TTS }
        val readyToPlay = replyTasks.count { it.status == LiveCommentReplyTaskState.READY_TO_PLAY }
        val replyDone = replyTasks.count { it.status == LiveCommentReplyTaskState.DONE }
        val replyFailed = replyTasks.count { it.status == LiveCommentReplyTaskState.FAILED }
        val replyIgnored = replyTasks.count { it.status == LiveCommentReplyTaskState.IGNORED }

        // Only audio tasks whose moduleKey is "live_comment_reply" are counted, so audio from
        // other modules leaves these numbers unchanged. Reply tasks and playback items are counted
        // without such a filter.
        val audioWaiting = audioTasks.count {
            it.moduleKey == "live_comment_reply" && it.status == TtsAudioStatus.WAITING
        }
        val audioSuccess = audioTasks.count {
            it.moduleKey == "live_comment_reply" && it.status == TtsAudioStatus.SUCCESS
        }
        val audioFailed = audioTasks.count {
            it.moduleKey == "live_comment_reply" && it.status == TtsAudioStatus.FAILED
        }

        val playWaiting = playbackItems.count { it.status == LiveCommentPlaybackStatus.WAITING }
        val playPlaying = playbackItems.count { it.status == LiveCommentPlaybackStatus.PLAYING }
        val playDone = playbackItems.count { it.status == LiveCommentPlaybackStatus.DONE }
        val playFailed = playbackItems.count { it.status == LiveCommentPlaybackStatus.FAILED }

        // trim drops the trailing newline left by the last appendLine, so the text ends on the
        // playback line. Empty lists just give zero counts.
        return buildString {
            appendLine("弹幕运行总览")
            appendLine("弹幕事件：${events.size} 条")
            appendLine("回复任务：${replyTasks.size} 条")
            appendLine("待大模型 $waitingModel｜待TTS $waitingTts｜待播放 $readyToPlay")
            appendLine("已完成 $replyDone｜失败 $replyFailed｜忽略 $replyIgnored")
            appendLine("动态TTS音频：待生成 $audioWaiting｜成功 $audioSuccess｜失败 $audioFailed")
            appendLine("播放队列：待播放 $playWaiting｜播放中 $playPlaying｜已播完 $playDone｜失败 $playFailed")
        }.trim()
    }
}
