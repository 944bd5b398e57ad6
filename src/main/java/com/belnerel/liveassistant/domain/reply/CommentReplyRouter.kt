/*
 * Decides how a live-stream comment is answered and returns a CommentReplyDecision. The decision
 * carries its type, whether TTS runs, the text to speak, an optional model prompt and a reason.
 * buildNormalCommentReplyDecision applies checks in a fixed order, and the first one that fires
 * returns. Empty text, configured ignore words and unsafe input are ignored. Off-platform contact
 * terms get a canned safety reply. Short light interactions get a template reply, knowledge-base
 * hits are spoken directly, and everything else gets a prompt for the model. The private helpers
 * are stateless; the only state comes in through basicSettings.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.KnowledgeBase
import com.belnerel.liveassistant.domain.model.KnowledgeBaseSearchResult
import com.belnerel.liveassistant.domain.model.searchKnowledgeBaseEntries
import java.util.Locale

object CommentReplyRouter {
    fun buildNormalCommentReplyDecision(
        name: String,
        content: String,
        replyTemplate: String,
        basicSettings: DirectorBasicSettings,
        boundKnowledgeBase: KnowledgeBase?
    ): CommentReplyDecision {
        val nickname = NicknameResolver.resolve(
            raw = name,
            ignoreNumericNickname = basicSettings.ignoreNumericNickname,
            ignoreMaskedNickname = basicSettings.ignoreMaskedNickname,
            ignoredNicknameKeywords = basicSettings.ignoredNicknameKeywords
        ).usableNickname
        // Falls back to a generic form of address when the resolver returns no usable nickname or
        // only whitespace, so every reply can start with a name.
        val displayName = nickname?.trim()?.takeIf { it.isNotBlank() } ?: "这位家人"
        val normalizedContent = content.trim()
        if (normalizedContent.isBlank()) {
            return CommentReplyDecision(
                type = CommentReplyDecisionType.IGNORE,
                shouldGenerateTts = false,
                finalText = "弹幕内容为空，不处理。",
                reason = "空弹幕"
            )
        }

        // The ignore-word match runs before the safety guard, and both use ignoredCommentKeywords,
        // so a comment hitting a configured word is reported as BLOCKED_WORD rather than
        // UNSAFE_INPUT.
        CommentIgnoreWords.matches(
            content = normalizedContent,
            ignoreWords = basicSettings.ignoredCommentKeywords
        )?.let { blockedWord ->
            return CommentReplyDecision(
                type = CommentReplyDecisionType.IGNORE,
                shouldGenerateTts = false,
                finalText = "",
                reason = "COMMENT_REPLY_SKIPPED_BLOCKED_WORD:$blockedWord"
            )
        }

        SpokenTextSafetyGuard.inspectComment(
            comment = normalizedContent,
            customTerms = basicSettings.ignoredCommentKeywords
        ).takeIf { !it.safe }?.let { inspection ->
            return CommentReplyDecision(
                type = CommentReplyDecisionType.IGNORE,
                shouldGenerateTts = false,
                finalText = "",
                reason = "COMMENT_REPLY_SKIPPED_UNSAFE_INPUT:${inspection.matchedTerm}"
            )
        }

        // Unlike the earlier skips, a risk term still produces a spoken reply, and whether TTS
        // runs follows normalCommentImmediateTts.
        findRiskTerm(normalizedContent)?.let { riskTerm ->
            return CommentReplyDecision(
                type = CommentReplyDecisionType.SAFETY_BLOCK,
                shouldGenerateTts = basicSettings.normalCommentImmediateTts,
                finalText = "家人们，有问题直接在直播间公屏问就可以，我会尽量给大家讲清楚。",
                reason = "命中禁止引导词：$riskTerm"
            )
        }

        // Light interactions are answered before any knowledge search, so a short cheer never
        // costs a search or a model call.
        if (isLightInteraction(normalizedContent)) {
            val reply = buildLightInteractionReply(
                name = displayName,
                content = normalizedContent,
                maxChars = basicSettings.normalCommentMaxChars
            )
            return CommentReplyDecision(
                type = CommentReplyDecisionType.LIGHT_INTERACTION,
                shouldGenerateTts = basicSettings.normalCommentImmediateTts,
                modelPrompt = buildLightInteractionPrompt(displayName, normalizedContent, replyTemplate, basicSettings),
                finalText = reply,
                reason = "这是点赞、666、来了、哈哈、支持等轻互动弹幕，不需要查知识库。"
            )
        }

        // The score filter applies to the result of the whole if expression, so with the knowledge
        // base disabled the list stays empty and the code falls through to the model branch.
        val matchedKnowledge = if (basicSettings.enableKnowledgeBaseForComment) {
            searchKnowledgeBaseEntries(
                query = normalizedContent,
                knowledgeBase = boundKnowledgeBase,
                limit = 3
            )
        } else {
            emptyList()
        }.filter { it.score >= basicSettings.knowledgeBaseMinScore }

        if (matchedKnowledge.isNotEmpty()) {
            // The top entry is spoken directly without going through the model.
            val topResult = matchedKnowledge.first()
            // Line breaks are flattened to spaces so the entry can be spoken as one line.
            val entryContent = topResult.entry.content
                .replace("\n", " ")
                .replace("\r", " ")
                .trim()
            val entryTitle = topResult.entry.title.trim().take(30)
            // For example, name 小王, title 发货 and content 48小时内发货 give 小王，关于发货：48小时内发货, which is
            // then cut to normalCommentMaxChars. The limit never goes below 10, so a setting of 5
            // still keeps 10 characters.
            val reply = "$displayName，${if (entryTitle.isNotBlank()) "关于$entryTitle：$entryContent" else entryContent}"
                .take(basicSettings.normalCommentMaxChars.coerceAtLeast(10))
            // The guard checks the assembled, truncated reply. If it fails, the whole reply is
            // replaced by a fixed neutral sentence and the entry text is dropped.
            val spokenReply = if (!SpokenTextSafetyGuard.inspectTtsText(reply, basicSettings.ignoredCommentKeywords).safe) {
                "这位家人，这个问题我这边先不乱说，大家可以看一下商品页面说明。"
            } else {
                reply
            }
            return CommentReplyDecision(
                type = CommentReplyDecisionType.KNOWLEDGE_HIT,
                shouldGenerateTts = basicSettings.normalCommentImmediateTts,
                finalText = spokenReply,
                matchedKnowledge = matchedKnowledge,
                reason = "知识库命中，直接整理条目内容播报（不经过大模型）"
            )
        }

        // The prompt carries no knowledge entries; it only tells the model not to invent product
        // details.
        val modelPrompt = buildKnowledgeMissModelPrompt(
            name = displayName,
            content = normalizedContent,
            replyTemplate = replyTemplate,
            basicSettings = basicSettings
        )
        return CommentReplyDecision(
            type = CommentReplyDecisionType.KNOWLEDGE_MISS_MODEL,
            shouldGenerateTts = basicSettings.normalCommentImmediateTts,
            modelPrompt = modelPrompt,
            finalText = "交给大模型：未命中知识库，只能围绕角色介绍和直播间资料谨慎回复，不能编造产品细节。",
            reason = "知识库未命中，AI 兜底固定生效"
        )
    }

    /**
     * Builds a prompt from the template, the viewer's name and comment, the length limit and
     * rules, then lists each matched entry numbered from 1 with its title, score and full content.
     */
    private fun buildKnowledgeHitPrompt(
        name: String,
        content: String,
        replyTemplate: String,
        basicSettings: DirectorBasicSettings,
        matchedKnowledge: List<KnowledgeBaseSearchResult>
    ): String = buildString {
        append(replyTemplate)
        appendLine()
        appendLine()
        appendLine("观众昵称：$name")
        appendLine("观众弹幕：$content")
        appendLine("回答最多字数：${basicSettings.normalCommentMaxChars}")
        appendLine("要求：先称呼观众昵称，抓重点短回复；只依据知识库和直播间资料，不输出抖音违规词，不引导微信、私信、电话或站外平台。")
        appendLine()
        appendLine("命中的知识库资料：")
        matchedKnowledge.forEachIndexed { index, result ->
            appendLine("${index + 1}. ${result.entry.title}（分数 ${result.score}）")
            appendLine(result.entry.content)
        }
    }

    private fun buildKnowledgeMissModelPrompt(
        name: String,
        content: String,
        replyTemplate: String,
        basicSettings: DirectorBasicSettings
    ): String = buildString {
        append(replyTemplate)
        appendLine()
        appendLine()
        appendLine("观众昵称：$name")
        appendLine("观众弹幕：$content")
        appendLine("回答最多字数：${basicSettings.normalCommentMaxChars}")
        appendLine("注意：知识库没有命中，不要编造产品价格、型号、功效、售后承诺；只能围绕直播间公开资料做谨慎回复。")
    }

    private fun isLightInteraction(content: String): Boolean {
        // Spaces and both ASCII and full-width commas, full stops and exclamation marks are
        // stripped, so 6 6 6！ compacts to 666 before matching.
        val compact = content
            .trim()
            .lowercase(Locale.ROOT)
            .replace(" ", "")
            .replace("，", "")
            .replace(",", "")
            .replace("。", "")
            .replace("！", "")
            .replace("!", "")
        // A comment made only of stripped punctuation is not treated as light.
        if (compact.isBlank()) return false
        val lightWords = listOf(
            "666",
            "6",
            "888",
            "哈哈",
            "哈哈哈",
            "来了",
            "在",
            "收到",
            "支持",
            "加油",
            "牛",
            "厉害",
            "真好",
            "不错",
            "可以",
            "好",
            "好的",
            "关注了",
            "点了",
            "赞",
            "点赞",
            "主播好",
            "老板好"
        )
        // A light word found in the text returns true before the question-word check runs;
        // single-character entries such as "6", "在" and "好" only match when they are the whole text.
        if (lightWords.any { compact == it || (it.length > 1 && compact.contains(it)) }) return true
        // This fallback catches short texts with no light word. For example, 嗯嗯 (length 2, no
        // question word) is light, while 在吗 fails because it contains 吗. Only the ASCII question
        // mark is listed.
        val questionWords = listOf("吗", "么", "怎么", "多少", "价格", "型号", "发货", "售后", "能用", "几号", "链接", "?")
        return compact.length <= 4 && questionWords.none { compact.contains(it) }
    }

    private fun buildLightInteractionReply(
        name: String,
        content: String,
        maxChars: Int
    ): String {
        val reply = when {
            // The branches are tried in order, so a comment matching several keys gets the first
            // reply. For example, 哈哈666 gets the 666 reply.
            content.contains("666") || content.contains("6") -> "$name，收到你的666，感谢支持，我继续给大家讲重点。"
            content.contains("哈哈") -> "$name，哈哈收到，咱们直播间轻松一点，有问题直接打公屏。"
            content.contains("来了") || content.contains("在") -> "$name，欢迎回来，先停留一下，我继续把重点讲清楚。"
            content.contains("关注") -> "$name，感谢关注，后面开播和福利信息就不容易错过。"
            content.contains("赞") || content.contains("点了") -> "$name，感谢点赞支持，喜欢的宝子也可以顺手点一点。"
            else -> "$name，收到你的互动，感谢支持，有问题直接打在公屏。"
        }
        // Truncates to maxChars but never below 20 characters, so a very small limit still leaves
        // a greeting-sized reply.
        return reply.take(maxChars.coerceAtLeast(20))
    }

    /**
     * Builds the model prompt for the light-interaction case. It is returned alongside the
     * template reply, so a caller may use either one.
     */
    private fun buildLightInteractionPrompt(
        name: String,
        content: String,
        replyTemplate: String,
        basicSettings: DirectorBasicSettings
    ): String = buildString {
        append(replyTemplate)
        appendLine()
        appendLine()
        appendLine("观众昵称：$name")
        appendLine("观众弹幕：$content")
        appendLine("这是轻互动弹幕，不需要检索知识库。")
        appendLine("请生成一句自然、简短、有直播感的互动回复，不超过 ${basicSettings.normalCommentMaxChars} 字。")
        appendLine("不能输出抖音违规词，不能引导微信、私信、电话或站外平台。")
    }

    private fun findRiskTerm(content: String): String? {
        // Both the text and each term are lower-cased with Locale.ROOT, so VX or QQ in any case
        // matches. The first term in list order is the one reported.
        val compact = content.lowercase(Locale.ROOT)
        val riskWords = listOf(
            "微信",
            "加微",
            "v信",
            "vx",
            "v我",
            "私信",
            "电话",
            "手机号",
            "qq",
            "站外",
            "线下转账",
            "银行卡",
            "二维码"
        )
        return riskWords.firstOrNull { compact.contains(it.lowercase(Locale.ROOT)) }
    }

    /**
     * Blank keywords are skipped, because contains with an empty string would match every name.
     * Matching is a case-insensitive substring test on the trimmed name.
     */
    private fun shouldIgnoreName(name: String, settings: DirectorBasicSettings): Boolean {
        val normalizedName = name.trim()
        return settings.ignoredNicknameKeywords.any { keyword ->
            keyword.isNotBlank() && normalizedName.contains(keyword, ignoreCase = true)
        }
    }
}
