/*
 * Holds the base reply decision that CommentDispatchRouter reads and converts into a
 * CommentDispatchDecision.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.KnowledgeBaseSearchResult

data class CommentReplyDecision(
    val type: CommentReplyDecisionType,
    val shouldGenerateTts: Boolean,
    val finalText: String,
    val modelPrompt: String = "",
    val matchedKnowledge: List<KnowledgeBaseSearchResult> = emptyList(),
    val reason: String = ""
)
