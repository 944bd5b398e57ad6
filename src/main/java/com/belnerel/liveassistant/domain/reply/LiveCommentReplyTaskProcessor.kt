/*
 * Moves reply tasks through their states by returning changed copies. A model reply is cleaned and
 * stored for speech, speech readiness moves the task to playback, and playback or failure ends it.
 * Each step rewrites reason and stamps updatedAt with the current time. No method checks the
 * current state before changing it.
 */
package com.belnerel.liveassistant.domain.reply

object LiveCommentReplyTaskProcessor {

    fun fillModelResult(
        task: LiveCommentReplyTask,
        rawModelReply: String,
        maxChars: Int
    ): LiveCommentReplyTask {
        val safeReply = LiveCommentReplyEngine.sanitizeModelReply(
            rawReply = rawModelReply,
            maxChars = maxChars,
            blockedTerms = task.customTerms
        )

        // A reply that cleaning reduces to blank fails the task instead of queuing empty speech.
        val status = if (safeReply.isBlank()) {
            LiveCommentReplyTaskState.FAILED
        } else {
            LiveCommentReplyTaskState.WAITING_TTS
        }

        // The cleaned reply is stored both as the speech text and as the recorded model result.
        return task.copy(
            status = status,
            directTtsText = safeReply,
            finalModelText = safeReply,
            reason = if (safeReply.isBlank()) {
                "模型结果为空，无法进入TTS"
            } else {
                "模型结果已回填，等待TTS生成"
            },
            updatedAt = System.currentTimeMillis()
        )
    }

    fun simulateModelResult(
        task: LiveCommentReplyTask,
        maxChars: Int
    ): LiveCommentReplyTask {
        // Falls back to a fixed form of address when the viewer name is blank.
        val viewerName = task.viewerName.ifBlank { "宝子" }
        val fakeReply = when {
            // Picks a canned reply by matching marker phrases in the prompt. It then passes
            // through fillModelResult, so it is cleaned and capped like a real reply.
            task.aiPrompt.contains("命中知识内容") -> {
                "${viewerName}，这个问题我给你抓重点说一下，具体以商品页面和当前讲解为准。"
            }
            task.aiPrompt.contains("当前没有命中知识库") -> {
                "${viewerName}，这个我这边先不乱说，咱们先看直播间当前商品页面说明。"
            }
            else -> {
                "${viewerName}，我先抓重点给你说一下，具体以当前商品页面和直播间讲解为准。"
            }
        }

        return fillModelResult(
            task = task,
            rawModelReply = fakeReply,
            maxChars = maxChars
        )
    }

    fun markTtsReady(task: LiveCommentReplyTask): LiveCommentReplyTask {
        // Only the presence of speech text is checked here, and ttsAudioTaskId is left unchanged.
        val status = if (task.directTtsText.isBlank()) {
            LiveCommentReplyTaskState.FAILED
        } else {
            LiveCommentReplyTaskState.READY_TO_PLAY
        }

        return task.copy(
            status = status,
            reason = if (task.directTtsText.isBlank()) {
                "没有可生成TTS的文本"
            } else {
                "TTS已生成，等待进入播放队列"
            },
            updatedAt = System.currentTimeMillis()
        )
    }

    fun markPlayed(task: LiveCommentReplyTask): LiveCommentReplyTask {
        return task.copy(
            status = LiveCommentReplyTaskState.DONE,
            reason = "已播报完成",
            updatedAt = System.currentTimeMillis()
        )
    }

    fun markFailed(
        task: LiveCommentReplyTask,
        reason: String = "任务处理失败"
    ): LiveCommentReplyTask {
        return task.copy(
            status = LiveCommentReplyTaskState.FAILED,
            reason = reason,
            updatedAt = System.currentTimeMillis()
        )
    }
}
