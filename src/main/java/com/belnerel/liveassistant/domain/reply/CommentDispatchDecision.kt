/*
 * Holds one comment's dispatch outcome: its decision type, whether to generate speech, final text
 * and reason, plus optional keyword, model-prompt and matched-knowledge details.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.KnowledgeBaseSearchResult

data class CommentDispatchDecision(
    val type: CommentDispatchDecisionType,
    val shouldGenerateTts: Boolean,
    val finalText: String,
    val reason: String,
    val keyword: String = "",
    val keywordReplyText: String = "",
    val modelPrompt: String = "",
    val matchedKnowledge: List<KnowledgeBaseSearchResult> = emptyList()
)
