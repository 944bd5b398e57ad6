/*
 * Runs reply tasks through every stage in one pass, simulating the model, TTS and playback results
 * instead of waiting for them. Tasks waiting for the model get a simulated reply, and tasks
 * waiting for TTS get audio tasks. Linked audio is forced to success, and a sync step derives
 * reply states from the audio. Playback items are built and marked done, and replies with finished
 * playback are marked played. Each stage reads the lists from the stage before, so the steps must
 * stay in this order.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask

object LiveCommentFullAutoWorkflow {
    fun runExistingTasksToPlayed(
        replyTasks: List<LiveCommentReplyTask>,
        audioTasks: List<TtsAudioTask>,
        playbackItems: List<LiveCommentPlaybackItem>,
        configName: String,
        apiModeSettings: ApiModeSettings,
        maxChars: Int,
        now: Long = System.currentTimeMillis()
    ): LiveCommentFullAutoWorkflowResult {
        // Counted on the input list, before simulation changes any status.
        val modelCount = replyTasks.count { it.status == LiveCommentReplyTaskState.WAITING_MODEL }
        val afterModel = replyTasks.map { task ->
            if (task.status == LiveCommentReplyTaskState.WAITING_MODEL) {
                LiveCommentReplyTaskProcessor.simulateModelResult(task, maxChars)
            } else {
                task
            }
        }

        // Tasks that just left model simulation and are now WAITING_TTS are included here, along
        // with the ids of audio tasks already held.
        val audioBuild = LiveCommentReplyTtsBridge.buildAudioTasks(
            replyTasks = afterModel.filter { it.status == LiveCommentReplyTaskState.WAITING_TTS },
            configName = configName,
            apiModeSettings = apiModeSettings,
            existingAudioTaskIds = audioTasks.map { it.id }.toSet(),
            now = now
        )

        // Swaps in the bridge's updated copy by id and keeps every other task unchanged; find is a
        // linear scan per task.
        val afterNewAudio = afterModel.map { old ->
            audioBuild.updatedReplyTasks.find { it.id == old.id } ?: old
        }
        // Existing audio comes first, so distinctBy keeps the existing entry when a new task
        // repeats its id.
        val allAudioTasksBeforeSuccess = (audioTasks + audioBuild.newAudioTasks).distinctBy { it.id }
        // Only audio tasks linked from a reply task are forced to success; blank link ids are
        // dropped.
        val replyTaskIdsNeedingTts = afterNewAudio
            .mapNotNull { it.ttsAudioTaskId.takeIf(String::isNotBlank) }
            .toSet()
        var ttsSuccessCount = 0
        val allAudioTasks = allAudioTasksBeforeSuccess.map { audioTask ->
            if (audioTask.id in replyTaskIdsNeedingTts &&
                audioTask.status != TtsAudioStatus.SUCCESS
            ) {
                ttsSuccessCount += 1
                audioTask.copy(
                    filePath = audioTask.filePath.ifBlank {
                        "simulated://live_comment/${audioTask.fileName.ifBlank { audioTask.id }}"
                    },
                    status = TtsAudioStatus.SUCCESS,
                    errorMessage = "",
                    updatedAt = now
                )
            } else {
                audioTask
            }
        }

        // Sync must see the audio list after forced success, or no reply would become ready to
        // play.
        val syncResult = LiveCommentReplyTtsSync.syncFromAudioTasks(
            replyTasks = afterNewAudio,
            audioTasks = allAudioTasks,
            now = now
        )

        val playbackBuild = LiveCommentPlaybackQueueBridge.buildPlaybackItems(
            replyTasks = syncResult.updatedTasks,
            audioTasks = allAudioTasks,
            existingPlaybackItemIds = playbackItems.map { it.id }.toSet(),
            now = now
        )
        // New items come first here, so a new item wins over an existing one with the same id.
        // This is the opposite order from the audio merge.
        val allPlaybackItemsBeforeDone = (playbackBuild.newItems + playbackItems).distinctBy { it.id }
        var donePlaybackCount = 0
        // Every WAITING or PLAYING item is marked DONE and counted, including items that existed
        // before this run.
        val allPlaybackItems = allPlaybackItemsBeforeDone.map { item ->
            if (item.status == LiveCommentPlaybackStatus.WAITING ||
                item.status == LiveCommentPlaybackStatus.PLAYING
            ) {
                donePlaybackCount += 1
                item.copy(
                    status = LiveCommentPlaybackStatus.DONE,
                    reason = "全自动闭环模拟：已播放完成",
                    updatedAt = now
                )
            } else {
                item
            }
        }

        // Items that were already DONE before this run also count, so their replies get marked
        // played too.
        val replyTaskIdsNeedingPlayed = allPlaybackItems
            .filter { it.status == LiveCommentPlaybackStatus.DONE }
            .map { it.replyTaskId }
            .toSet()
        // Tasks already in DONE skip markPlayed, so they are not processed twice.
        val finalReplyTasks = syncResult.updatedTasks.map { task ->
            if (task.id in replyTaskIdsNeedingPlayed &&
                task.status != LiveCommentReplyTaskState.DONE
            ) {
                LiveCommentReplyTaskProcessor.markPlayed(task)
            } else {
                task
            }
        }

        return LiveCommentFullAutoWorkflowResult(
            updatedReplyTasks = finalReplyTasks,
            updatedAudioTasks = allAudioTasks,
            updatedPlaybackItems = allPlaybackItems,
            summaryText = buildString {
                // The summary lines follow the stage order; trim drops the final newline.
                appendLine("全自动闭环已跑完")
                appendLine("模拟大模型：$modelCount 条")
                appendLine("新建TTS音频任务：${audioBuild.createdCount} 条")
                appendLine("模拟TTS成功：$ttsSuccessCount 条")
                appendLine("同步待播放：${syncResult.readyToPlayCount} 条")
                appendLine("新增播放队列：${playbackBuild.newItems.size} 条")
                appendLine("模拟播放完成：$donePlaybackCount 条")
            }.trim(),
            modelCount = modelCount,
            newAudioTaskCount = audioBuild.createdCount,
            ttsSuccessCount = ttsSuccessCount,
            playbackDoneCount = donePlaybackCount
        )
    }
}
