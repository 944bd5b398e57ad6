/*
 * Decides how one live-stream comment is answered by running it through ordered gates: empty,
 * blocked or unsafe comments are ignored, and off-platform guidance gets a fixed safe reply. After
 * that, a knowledge-base hit at or above the minimum score answers directly, then the longest
 * keyword match, and otherwise a prompt is built for a model. Every direct reply passes through
 * sanitizeDirectReply, which flattens line breaks, swaps guidance text for a fixed reply and caps
 * length. Model output comes back through sanitizeModelReply for the same cleanup plus a term
 * check, and keywordHit tests keyword matches without building a decision.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.KnowledgeBase
import com.belnerel.liveassistant.domain.model.searchKnowledgeBaseEntries

object LiveCommentReplyEngine {
    /**
     * The order of the gates decides the route, so reordering changes behaviour. The knowledge and
     * keyword routes answer even when the normal-comment module is disabled. Only an explicit
     * enabled == false stops the model route, so a null module still reaches the default prompt.
     */
    fun decide(
        input: LiveCommentReplyInput,
        keywordModule: DirectorTtsModuleConfig?,
        normalCommentModule: DirectorTtsModuleConfig?,
        basicSettings: DirectorBasicSettings,
        boundKnowledgeBase: KnowledgeBase?,
    ): LiveCommentReplyDecision {
        val nameResolution = NicknameResolver.resolve(
            input.viewerName,
            basicSettings.ignoreNumericNickname,
            basicSettings.ignoreMaskedNickname,
            basicSettings.ignoredNicknameKeywords
        )
        // A rejected, null or blank nickname falls back to a fixed generic address, so templates
        // and prompts never receive an empty name.
        val name = nameResolution.usableNickname?.trim().orEmpty().ifBlank { "这位家人" }
        val content = input.content.trim()
        if (content.isBlank()) {
            return LiveCommentReplyDecision(
                type = LiveCommentReplyRoute.IGNORE,
                reason = "弹幕内容为空"
            )
        }
        // A configured word is reported under its own reason code, carrying the word itself,
        // before the broader safety inspection runs.
        CommentIgnoreWords.matches(content, basicSettings.ignoredCommentKeywords)?.let { blockedWord ->
            return LiveCommentReplyDecision(
                type = LiveCommentReplyRoute.IGNORE,
                reason = "COMMENT_REPLY_SKIPPED_BLOCKED_WORD:$blockedWord"
            )
        }
        val commentSafety = SpokenTextSafetyGuard.inspectComment(content, basicSettings.ignoredCommentKeywords)
        if (!commentSafety.safe) {
            return LiveCommentReplyDecision(
                type = LiveCommentReplyRoute.IGNORE,
                reason = "COMMENT_REPLY_SKIPPED_UNSAFE_INPUT:${commentSafety.matchedTerm}"
            )
        }
        // Unlike the checks above, this does not ignore the comment; it answers with fixed text.
        // The check uses only the guard's default terms, not the configured ones.
        if (containsForbiddenGuide(content)) {
            return LiveCommentReplyDecision(
                type = LiveCommentReplyRoute.BLOCKED_SAFE_REPLY,
                finalText = "宝子，有问题直接在直播间公屏问就可以，我会尽量给大家讲清楚。",
                reason = "弹幕包含站外引导或高风险内容"
            )
        }

        // The prompt is taken from the first item's templateText only. It is resolved here but
        // used only if the flow reaches the model route.
        val generalPrompt = normalCommentModule
            ?.items
            ?.firstOrNull()
            ?.templateText
            ?.takeIf { it.isNotBlank() }
            ?: defaultNormalCommentPrompt()

        if (basicSettings.enableKnowledgeBaseForComment && boundKnowledgeBase != null) {
            // Only the single best entry is requested. The score comparison is inclusive, so a
            // score equal to knowledgeBaseMinScore qualifies.
            val knowledgeResult = searchKnowledgeBaseEntries(content, boundKnowledgeBase, 1)
                .firstOrNull()
            if (knowledgeResult != null && knowledgeResult.score >= basicSettings.knowledgeBaseMinScore) {
                val knowledgeReply = buildKnowledgeDirectReply(
                    viewerName = name,
                    knowledgeTitle = knowledgeResult.entry.title,
                    knowledgeContent = knowledgeResult.entry.content,
                    maxChars = basicSettings.normalCommentMaxChars,
                    customTerms = basicSettings.ignoredCommentKeywords
                )
                return LiveCommentReplyDecision(
                    type = LiveCommentReplyRoute.KNOWLEDGE_REPLY,
                    finalText = knowledgeReply,
                    knowledgeTitle = knowledgeResult.entry.title,
                    score = knowledgeResult.score,
                    reason = "知识库命中，直接整理条目内容播报（不经过大模型）"
                )
            }
        }

        decideKeywordReply(
            viewerName = name,
            content = content,
            keywordModule = keywordModule,
            maxChars = basicSettings.normalCommentMaxChars
        )?.let { return it }

        // This is reached only when neither the knowledge base nor a keyword produced a reply.
        if (normalCommentModule?.enabled == false) {
            return LiveCommentReplyDecision(
                type = LiveCommentReplyRoute.IGNORE,
                reason = "普通弹幕回复模块未启用"
            )
        }

        val prompt = buildGeneralPrompt(
            viewerName = name,
            content = content,
            normalPrompt = generalPrompt,
            maxChars = basicSettings.normalCommentMaxChars
        )
        return LiveCommentReplyDecision(
            type = LiveCommentReplyRoute.MODEL_GENERAL_REPLY,
            aiPrompt = prompt,
            reason = "知识库未命中，AI 兜底固定生效"
        )
    }

    /**
     * Returns null, letting decide continue, when the module is null or disabled or no enabled
     * KEYWORD_AUDIO item has a matching keyword.
     */
    private fun decideKeywordReply(
        viewerName: String,
        content: String,
        keywordModule: DirectorTtsModuleConfig?,
        maxChars: Int,
    ): LiveCommentReplyDecision? {
        if (keywordModule == null || !keywordModule.enabled) return null
        // The longest matching keyword (after normalization) wins.
        val matched = keywordModule.items
            .asSequence()
            .filter { it.enabled }
            .filter { it.mode == DirectorTtsItemMode.KEYWORD_AUDIO }
            .flatMap { item: DirectorTtsModuleItem ->
                item.keywords.asSequence()
                    .filter { keyword -> KeywordMatchPolicy.matches(keyword, content) }
                    .map { keyword -> item to keyword }
            }
            .sortedByDescending { pair -> KeywordMatchPolicy.normalize(pair.second).length }
            .firstOrNull()
            ?: return null

        // sortedByDescending is stable, so keywords of equal normalized length resolve to the
        // earliest item and earliest keyword.
        val item = matched.first
        val matchedKeyword = matched.second
        // The first non-blank of replyText, text and templateText is used; if all are blank, a
        // fixed reply is used.
        val replyTemplate = item.replyText.takeIf { it.isNotBlank() }
            ?: item.text.takeIf { it.isNotBlank() }
            ?: item.templateText.takeIf { it.isNotBlank() }
            ?: "宝子，这个问题可以看一下商品页面说明。"
        // The raw comment is substituted into the template before sanitizing, so guidance text in
        // the comment can cause the whole reply to be replaced.
        val reply = replyTemplate
            .replace("{name}", viewerName)
            .replace("{content}", content)
        val sanitized = sanitizeDirectReply(reply, maxChars)
        // The decision is still returned when audioPath is blank; the reason records whether fixed
        // audio exists.
        return LiveCommentReplyDecision(
            type = LiveCommentReplyRoute.KEYWORD_REPLY,
            finalText = sanitized,
            matchedKeyword = matchedKeyword,
            fixedAudioPath = item.audioPath,
            reason = if (item.audioPath.isBlank()) {
                "关键词命中但固定音频尚未生成：$matchedKeyword"
            } else {
                "关键词命中并复用本机固定音频：$matchedKeyword"
            }
        )
    }

    /**
     * Uses the same filters as decideKeywordReply but ignores the knowledge base, so true does not
     * guarantee that decide picks the keyword route.
     */
    fun keywordHit(
        keywordModule: DirectorTtsModuleConfig?,
        content: String,
    ): Boolean {
        if (keywordModule == null || !keywordModule.enabled) return false
        return keywordModule.items
            .asSequence()
            .filter { it.enabled }
            .filter { it.mode == DirectorTtsItemMode.KEYWORD_AUDIO }
            .any { item -> item.keywords.any { keyword -> KeywordMatchPolicy.matches(keyword, content) } }
    }

    /**
     * Model text is cleaned and capped first, then inspected with the caller's blockedTerms; any
     * unsafe result becomes one fixed deflection line.
     */
    fun sanitizeModelReply(rawReply: String, maxChars: Int, blockedTerms: List<String> = emptyList()): String {
        val sanitized = sanitizeDirectReply(rawReply = rawReply, maxChars = maxChars)
        val safety = SpokenTextSafetyGuard.inspectTtsText(sanitized, blockedTerms)
        if (!safety.safe) {
            return "这位家人，这个问题我不方便展开，咱们继续看直播间当前讲解。"
        }
        return sanitized
    }

    private fun sanitizeDirectReply(rawReply: String, maxChars: Int): String {
        val cleaned = rawReply.replace("\n", " ")
            .replace("\r", " ")
            .trim()
        // A blank reply returns a fixed fallback before any length cap applies.
        if (cleaned.isBlank()) {
            return "宝子，这个问题我这边先不乱说，大家可以看一下商品页面说明。"
        }
        val noGuide = if (containsForbiddenGuide(cleaned)) {
            "宝子，有问题直接在直播间公屏问就可以，我会尽量给大家讲清楚。"
        } else {
            cleaned
        }
        // maxChars is floored at 10, for example 5 becomes 10. Over-long text is cut to that many
        // characters, then trailing commas, periods and spaces are trimmed, so the result can end
        // up shorter than the cap.
        val minChars = 10
        val safeMaxChars = maxChars.coerceAtLeast(minChars)
        return if (noGuide.length > safeMaxChars) {
            noGuide.take(safeMaxChars).trimEnd('，', '。', ',', ' ')
        } else {
            noGuide
        }
    }

    private fun keywordMatches(keyword: String, normalizedContent: String): Boolean {
        return KeywordMatchPolicy.matches(keyword, normalizedContent)
    }

    private fun normalize(text: String): String {
        return text.trim()
            .lowercase()
            .replace(" ", "")
            .replace("　", "")
            .replace("，", "")
            .replace(",", "")
            .replace("。", "")
            .replace("？", "")
            .replace("?", "")
            .replace("！", "")
            .replace("!", "")
    }

    /**
     * Returns true when the guard flags the text using only its default term list.
     */
    internal fun containsForbiddenGuide(content: String): Boolean {
        return !SpokenTextSafetyGuard.inspectTtsText(content).safe
    }

    private fun buildKnowledgeDirectReply(
        viewerName: String,
        knowledgeTitle: String,
        knowledgeContent: String,
        maxChars: Int,
        customTerms: List<String> = emptyList(),
    ): String {
        val cleanedContent = knowledgeContent.replace("\n", " ").replace("\r", " ").trim()
        // The title is capped at 30 characters, and the "about" prefix is dropped when the title
        // is blank.
        val cleanedTitle = knowledgeTitle.trim().take(30)
        val prefix = if (cleanedTitle.isNotBlank()) "关于${cleanedTitle}：" else ""
        // The length cap applies to the whole string, name and prefix included. A long name or
        // title therefore leaves less room for the entry content.
        val raw = "$viewerName，$prefix$cleanedContent"
        val sanitized = sanitizeDirectReply(rawReply = raw, maxChars = maxChars)
        // A second inspection with customTerms is needed because sanitizeDirectReply checks only
        // the default terms.
        return if (!SpokenTextSafetyGuard.inspectTtsText(sanitized, customTerms).safe) {
            "这位家人，这个问题我这边先不乱说，大家可以看一下商品页面说明。"
        } else {
            sanitized
        }
    }

    private fun buildGeneralPrompt(
        viewerName: String,
        content: String,
        normalPrompt: String,
        maxChars: Int,
    ): String {
        // Placeholders in normalPrompt, such as {name}, are not replaced here; the viewer name and
        // comment are appended as separate lines instead.
        return buildString {
            append(normalPrompt)
            appendLine()
            appendLine("观众昵称：$viewerName")
            appendLine("观众弹幕：$content")
            appendLine("当前没有命中知识库，只能基于角色介绍和直播间资料谨慎回答。")
            appendLine("不确定的信息不要确认，不要编造产品参数、价格、承诺。")
            appendLine("只输出主播要说的话，不要解释你的推理过程。")
            // Uses the same floor of 10 as sanitizeDirectReply, so the prompt's limit matches the
            // later truncation.
            appendLine("回复不超过${maxChars.coerceAtLeast(10)}个汉字。")
        }
    }

    /**
     * Used when the normal module is null or its first item has a blank template.
     */
    private fun defaultNormalCommentPrompt(): String {
        return "{name}说：{content}。你回答时先称呼{name}，然后简单抓重点回复。回答必须围绕当前直播间资料、角色介绍和知识库，不能输出抖音违规词，不能引导微信、私信、电话或站外平台。"
    }
}
