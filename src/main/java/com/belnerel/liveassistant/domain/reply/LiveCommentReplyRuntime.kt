/*
 * Turns a reply decision into what should happen next, and into a log record. buildAction checks
 * the decision in a fixed order of priority. buildLog copies the same decision fields under a
 * fresh random id, so the action and the log carry the same route label.
 */
package com.belnerel.liveassistant.domain.reply

import java.util.UUID

object LiveCommentReplyRuntime {
    /**
     * When both the final text and the prompt are blank, the comment is ignored, and a default
     * reason is used only if the decision gave none.
     */
    fun buildAction(decision: LiveCommentReplyDecision): LiveCommentReplyRuntimeAction {
        return when {
            // An IGNORE route wins even when the decision also carries text or a prompt.
            decision.type == LiveCommentReplyRoute.IGNORE -> LiveCommentReplyRuntimeAction(
                shouldIgnore = true,
                shouldCallModel = false,
                directTtsText = "",
                aiPrompt = "",
                routeText = decision.type.text,
                reason = decision.reason
            )
            // Ready-made text goes straight to speech, so the model is not called even if a prompt
            // is also set.
            decision.finalText.isNotBlank() -> LiveCommentReplyRuntimeAction(
                shouldIgnore = false,
                shouldCallModel = false,
                directTtsText = decision.finalText,
                aiPrompt = "",
                routeText = decision.type.text,
                reason = decision.reason
            )
            // This branch is reached only when the final text is blank; the prompt is then handed
            // to the model.
            decision.aiPrompt.isNotBlank() -> LiveCommentReplyRuntimeAction(
                shouldIgnore = false,
                shouldCallModel = true,
                directTtsText = "",
                aiPrompt = decision.aiPrompt,
                routeText = decision.type.text,
                reason = decision.reason
            )
            else -> LiveCommentReplyRuntimeAction(
                shouldIgnore = true,
                shouldCallModel = false,
                directTtsText = "",
                aiPrompt = "",
                routeText = decision.type.text,
                reason = decision.reason.ifBlank { "没有可播放内容" }
            )
        }
    }

    /**
     * Each call draws a new random UUID, so logging the same decision twice gives two separate
     * entries.
     */
    fun buildLog(
        configId: String,
        viewerName: String,
        content: String,
        decision: LiveCommentReplyDecision
    ): LiveCommentReplyLog = LiveCommentReplyLog(
        id = UUID.randomUUID().toString(),
        configId = configId,
        viewerName = viewerName,
        content = content,
        routeText = decision.type.text,
        finalText = decision.finalText,
        aiPrompt = decision.aiPrompt,
        matchedKeyword = decision.matchedKeyword,
        knowledgeTitle = decision.knowledgeTitle,
        score = decision.score,
        reason = decision.reason
    )
}
