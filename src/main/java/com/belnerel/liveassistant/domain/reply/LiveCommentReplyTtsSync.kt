/*
 * Moves reply tasks forward based on the status of the audio task their ttsAudioTaskId points to.
 * Only SUCCESS and FAILED change a task. Every reply task is returned in its original order, and
 * each one adds to exactly one counter, so the three counts sum to replyTasks.size. Running it
 * twice on the same data changes nothing the second time, because tasks already in the target
 * state count as unchanged.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask

object LiveCommentReplyTtsSync {

    fun syncFromAudioTasks(
        replyTasks: List<LiveCommentReplyTask>,
        audioTasks: List<TtsAudioTask>,
        now: Long = System.currentTimeMillis()
    ): LiveCommentReplyTtsSyncResult {
        // If audioTasks holds two entries with the same id, associateBy keeps the last one.
        val audioTaskById = audioTasks.associateBy { it.id }
        var readyToPlayCount = 0
        var failedCount = 0
        var unchangedCount = 0

        val updatedTasks = replyTasks.map { task ->
            if (task.ttsAudioTaskId.isBlank()) {
                unchangedCount += 1
                return@map task
            }

            val audio = audioTaskById[task.ttsAudioTaskId]
            if (audio == null) {
                unchangedCount += 1
                return@map task
            }

            when (audio.status) {
                TtsAudioStatus.SUCCESS -> {
                    // This keeps a DONE task from falling back to READY_TO_PLAY. A FAILED reply
                    // task whose audio later succeeds does move to READY_TO_PLAY.
                    if (task.status == LiveCommentReplyTaskState.READY_TO_PLAY ||
                        task.status == LiveCommentReplyTaskState.DONE
                    ) {
                        unchangedCount += 1
                        task
                    } else {
                        readyToPlayCount += 1
                        task.copy(
                            status = LiveCommentReplyTaskState.READY_TO_PLAY,
                            reason = "TTS音频已生成成功，等待播放",
                            updatedAt = now
                        )
                    }
                }
                TtsAudioStatus.FAILED -> {
                    if (task.status == LiveCommentReplyTaskState.FAILED) {
                        unchangedCount += 1
                        task
                    } else {
                        failedCount += 1
                        task.copy(
                            status = LiveCommentReplyTaskState.FAILED,
                            reason = audio.errorMessage.ifBlank { "TTS音频生成失败" },
                            updatedAt = now
                        )
                    }
                }
                else -> {
                    // WAITING and any other non-final audio status leave the reply task as it is.
                    unchangedCount += 1
                    task
                }
            }
        }

        return LiveCommentReplyTtsSyncResult(
            updatedTasks = updatedTasks,
            readyToPlayCount = readyToPlayCount,
            failedCount = failedCount,
            unchangedCount = unchangedCount
        )
    }
}
