/*
 * Runs one simulated pass of live comment replies, from model reply to playback queue. Reply tasks
 * waiting on the model get a local result, and those then waiting on TTS get audio tasks, which
 * are merged into the audio list and linked back by ID. Each linked audio task is forced to
 * SUCCESS, its status is synced into the reply tasks, and the playback bridge builds the queue
 * items. The steps must run in this order because each one consumes the lists from the step
 * before, and all of them share the single `now` timestamp.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask

/**
 * 直播评论一键模拟闭环 Pipeline。
 *
 * 一次性执行：
 * 1. 对 WAITING_MODEL 任务做本地模拟回复。
 * 2. 对 WAITING_TTS 任务创建 TTS 音频任务。
 * 3. 将模拟 SUCCESS 的音频任务回写到评论回复任务。
 * 4. 将 READY_TO_PLAY 评论回复任务转换为播放队列项目。
 */
object LiveCommentEndToEndPipeline {

    /**
     * 执行完整的端到端模拟流程。
     */
    fun simulateFullFlow(
        replyTasks: List<LiveCommentReplyTask>,
        audioTasks: List<TtsAudioTask>,
        existingPlaybackItemIds: Set<String>,
        configName: String,
        apiModeSettings: ApiModeSettings,
        maxChars: Int,
        now: Long = System.currentTimeMillis()
    ): LiveCommentEndToEndPipelineResult {
        // 步骤 1：模拟大模型回复
        val afterModel = replyTasks.map { task ->
            if (task.status == LiveCommentReplyTaskState.WAITING_MODEL) {
                // Only WAITING_MODEL tasks are simulated here, with maxChars passed through
                // unchanged.
                LiveCommentReplyTaskProcessor.simulateModelResult(
                    task = task,
                    maxChars = maxChars
                )
            } else {
                // Tasks in other states pass through untouched, so tasks already in WAITING_TTS
                // also reach step 2.
                task
            }
        }

        // 步骤 2：创建 TTS 音频任务
        val audioBuildResult = LiveCommentReplyTtsBridge.buildAudioTasks(
            replyTasks = afterModel.filter { it.status == LiveCommentReplyTaskState.WAITING_TTS },
            configName = configName,
            apiModeSettings = apiModeSettings,
            existingAudioTaskIds = audioTasks.map { it.id }.toSet(),
            now = now
        )

        // 合并音频任务列表
        val mergedAudio = (audioTasks + audioBuildResult.newAudioTasks).distinctBy { it.id }

        // 回写任务 ID 到 replyTasks
        val afterTaskIds = afterModel.map { replyTask ->
            val updated = audioBuildResult.updatedReplyTasks.firstOrNull { it.id == replyTask.id }
            // Reply tasks that the bridge did not return keep their step 1 version.
            updated ?: replyTask
        }

        // 已关联到评论回复任务的音频任务 ID（忽略空白 ID）
        val linkedAudioTaskIds = afterTaskIds
            .mapNotNull { it.ttsAudioTaskId.takeIf { id -> id.isNotBlank() } }
            .toSet()

        // 步骤 3：模拟 TTS 成功并回写状态
        val afterAudioWithSimulation = mergedAudio.map { audioTask ->
            if (audioTask.id in linkedAudioTaskIds && audioTask.status != TtsAudioStatus.SUCCESS) {
                audioTask.copy(
                    status = TtsAudioStatus.SUCCESS,
                    filePath = audioTask.filePath.ifBlank { "simulated://live_comment/${audioTask.fileName}" },
                    errorMessage = "",
                    updatedAt = now
                )
            } else {
                // Unlinked audio tasks and those already at SUCCESS keep their old updatedAt.
                audioTask
            }
        }

        // 同步状态回评论回复任务
        val syncResult = LiveCommentReplyTtsSync.syncFromAudioTasks(
            replyTasks = afterTaskIds,
            audioTasks = afterAudioWithSimulation,
            now = now
        )

        // 步骤 4：加入播放队列
        val playbackResult = LiveCommentPlaybackQueueBridge.buildPlaybackItems(
            replyTasks = syncResult.updatedTasks,
            audioTasks = afterAudioWithSimulation,
            existingPlaybackItemIds = existingPlaybackItemIds,
            now = now
        )

        val summary = buildString {
            appendLine("一键模拟完整闭环完成")
            // This counts the WAITING_MODEL tasks in the input replyTasks, before step 1 ran, not
            // how many tasks changed.
            appendLine("模拟大模型：${replyTasks.count { it.status == LiveCommentReplyTaskState.WAITING_MODEL }} 条")
            appendLine("新建TTS音频任务：${audioBuildResult.createdCount} 条")
            appendLine("同步待播放：${syncResult.readyToPlayCount} 条")
            appendLine("加入播放队列：${playbackResult.newItems.size} 条")
        }.trim()

        // The whole merged audio list is returned, while only newly built playback items are
        // included.
        return LiveCommentEndToEndPipelineResult(
            updatedReplyTasks = syncResult.updatedTasks,
            updatedAudioTasks = afterAudioWithSimulation,
            newPlaybackItems = playbackResult.newItems,
            summaryText = summary
        )
    }
}
