package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask

object LiveCommentPlaybackQueueBridge {
    fun buildPlaybackItems(
        replyTasks: List<LiveCommentReplyTask>,
        audioTasks: List<TtsAudioTask>,
        existingPlaybackItemIds: Set<String>,
        now: Long = System.currentTimeMillis()
    ): LiveCommentPlaybackQueueBuildResult {
        val audioById = audioTasks.associateBy { it.id }
        val newItems = mutableListOf<LiveCommentPlaybackItem>()
        var skippedCount = 0

        replyTasks
            .filter { it.status == LiveCommentReplyTaskState.READY_TO_PLAY }
            .forEach { task ->
                val itemId = "play_${task.id}"
                if (existingPlaybackItemIds.contains(itemId)) {
                    skippedCount += 1
                    return@forEach
                }

                val fixedPath = task.fixedAudioPath.trim()
                val audioTask = audioById[task.ttsAudioTaskId]

                if (fixedPath.isBlank() && audioTask?.status != TtsAudioStatus.SUCCESS) {
                    // 未命中本机固定音频时，以 TTS 成功结果为播放依据。
                    skippedCount += 1
                    return@forEach
                }

                val playText = task.directTtsText.ifBlank { task.finalModelText }.ifBlank { audioTask?.text.orEmpty() }
                if (playText.isBlank()) {
                    skippedCount += 1
                    return@forEach
                }

                newItems.add(
                    LiveCommentPlaybackItem(
                        id = itemId,
                        configId = task.configId,
                        replyTaskId = task.id,
                        ttsAudioTaskId = task.ttsAudioTaskId,
                        viewerName = task.viewerName,
                        content = task.content,
                        playText = playText,
                        audioPath = fixedPath.ifBlank { audioTask?.filePath.orEmpty() },
                        audioFileName = audioTask?.fileName.orEmpty().ifBlank { fixedPath.substringAfterLast('/') },
                        status = LiveCommentPlaybackStatus.WAITING,
                        reason = if (fixedPath.isNotBlank()) "关键词命中，等待播放本机固定音频" else "TTS已成功，等待播放",
                        createdAt = now,
                        updatedAt = now
                    )
                )
            }

        return LiveCommentPlaybackQueueBuildResult(
            newItems = newItems,
            skippedCount = skippedCount
        )
    }
}
