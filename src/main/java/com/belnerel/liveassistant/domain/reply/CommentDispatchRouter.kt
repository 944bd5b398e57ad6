/*
 * Decides how a live-stream comment is answered by running checks in a fixed order and returning
 * at the first one that applies. Blank text, ignore words and built-in risk terms are handled
 * here. Otherwise CommentReplyRouter builds a base decision, which an enabled keyword match may
 * replace, and the result is mapped into a CommentDispatchDecision.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.KnowledgeBase

object CommentDispatchRouter {

    fun route(
        name: String,
        content: String,
        keywordModule: DirectorTtsModuleConfig?,
        replyTemplate: String,
        basicSettings: DirectorBasicSettings,
        boundKnowledgeBase: KnowledgeBase?
    ): CommentDispatchDecision {
        // Trimming once here means every later check, and the base router, see the same text.
        val normalized = content.trim()
        if (normalized.isBlank()) {
            return CommentDispatchDecision(
                type = CommentDispatchDecisionType.KNOWLEDGE_MISS_FALLBACK,
                shouldGenerateTts = false,
                finalText = "弹幕为空，不处理。",
                reason = "空弹幕"
            )
        }
        // Ignore words are checked before risk terms, so a comment matching both is skipped
        // silently instead of getting the safety line.
        val ignoreHit = CommentIgnoreWords.matches(normalized, basicSettings.ignoredCommentKeywords)
        if (ignoreHit != null) {
            return CommentDispatchDecision(
                type = CommentDispatchDecisionType.IGNORE,
                shouldGenerateTts = false,
                finalText = "",
                reason = "COMMENT_REPLY_SKIPPED_BLOCKED_WORD:$ignoreHit"
            )
        }
        // A risk hit returns a fixed reply whose speech follows normalCommentImmediateTts, and the
        // base router is never called.
        val riskHit = findRiskTerm(normalized)
        if (riskHit != null) {
            return CommentDispatchDecision(
                type = CommentDispatchDecisionType.SAFETY_BLOCK,
                shouldGenerateTts = basicSettings.normalCommentImmediateTts,
                finalText = "家人们，有问题直接在直播间公屏问就可以，我会尽量给大家讲清楚。",
                reason = "命中禁止引导词：$riskHit"
            )
        }
        val base = CommentReplyRouter.buildNormalCommentReplyDecision(
            name = name,
            content = normalized,
            replyTemplate = replyTemplate,
            basicSettings = basicSettings,
            boundKnowledgeBase = boundKnowledgeBase
        )
        // Keyword replies outrank every base type except KNOWLEDGE_HIT, including IGNORE and
        // LIGHT_INTERACTION; a null or disabled module skips this step.
        if (base.type != CommentReplyDecisionType.KNOWLEDGE_HIT && keywordModule?.enabled == true) {
            val match = KeywordReplyRouter.matchKeywordReply(keywordModule, normalized)
            // A keyword match always requests speech; a blank reply text falls back to a fixed
            // line, while keywordReplyText keeps the blank original.
            if (match.matched) {
                return CommentDispatchDecision(
                    type = CommentDispatchDecisionType.KEYWORD_HIT,
                    shouldGenerateTts = true,
                    finalText = match.replyText.ifBlank { "家人们，这个问题可以看一下商品页面说明。" },
                    reason = match.reason,
                    keyword = match.keyword,
                    keywordReplyText = match.replyText
                )
            }
        }
        // The keyword fields keep their empty defaults because no keyword matched on this path.
        return CommentDispatchDecision(
            type = when (base.type) {
                CommentReplyDecisionType.IGNORE -> CommentDispatchDecisionType.IGNORE
                CommentReplyDecisionType.SAFETY_BLOCK -> CommentDispatchDecisionType.SAFETY_BLOCK
                CommentReplyDecisionType.LIGHT_INTERACTION -> CommentDispatchDecisionType.LIGHT_INTERACTION
                CommentReplyDecisionType.KNOWLEDGE_HIT -> CommentDispatchDecisionType.KNOWLEDGE_HIT
                CommentReplyDecisionType.KNOWLEDGE_MISS_MODEL -> CommentDispatchDecisionType.KNOWLEDGE_MISS_MODEL
                CommentReplyDecisionType.KNOWLEDGE_MISS_FALLBACK -> CommentDispatchDecisionType.KNOWLEDGE_MISS_FALLBACK
            },
            shouldGenerateTts = base.shouldGenerateTts,
            finalText = base.finalText,
            reason = base.reason,
            modelPrompt = base.modelPrompt,
            matchedKnowledge = base.matchedKnowledge
        )
    }

    private fun findRiskTerm(content: String): String? {
        val normalized = content.lowercase()
        val terms = listOf(
            "微信", "加微", "v信", "vx", "v我", "私信", "电话", "手机号",
            "qq", "站外", "线下转账", "银行卡", "二维码"
        )
        // Both sides are lowercased and the first term in list order wins: for "加微vx" the result
        // is "加微", not "vx".
        return terms.firstOrNull { normalized.contains(it.lowercase()) }
    }
}
