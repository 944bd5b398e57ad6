/*
 * Turns a reply decision for a viewer comment into a new task with a random UUID id, choosing its
 * starting state from the action built for that decision.
 */
package com.belnerel.liveassistant.domain.reply

import java.util.UUID

object LiveCommentReplyTaskFactory {

    fun fromDecision(
        configId: String,
        viewerName: String,
        content: String,
        decision: LiveCommentReplyDecision,
        customTerms: List<String> = emptyList()
    ): LiveCommentReplyTask {
        val action = LiveCommentReplyRuntime.buildAction(decision)
        // Order matters here: ignore wins over the model, the model over fixed audio, and fixed
        // audio over direct TTS. For example, a decision with both a fixed audio path and TTS text
        // starts READY_TO_PLAY, and one with neither falls back to IGNORED.
        val status = when {
            action.shouldIgnore -> LiveCommentReplyTaskState.IGNORED
            action.shouldCallModel -> LiveCommentReplyTaskState.WAITING_MODEL
            decision.fixedAudioPath.isNotBlank() -> LiveCommentReplyTaskState.READY_TO_PLAY
            action.directTtsText.isNotBlank() -> LiveCommentReplyTaskState.WAITING_TTS
            else -> LiveCommentReplyTaskState.IGNORED
        }

        return LiveCommentReplyTask(
            id = UUID.randomUUID().toString(),
            configId = configId,
            viewerName = viewerName,
            content = content,
            routeText = action.routeText,
            status = status,
            directTtsText = action.directTtsText,
            aiPrompt = action.aiPrompt,
            fixedAudioPath = decision.fixedAudioPath,
            reason = action.reason,
            customTerms = customTerms
        )
    }
}
