/*
 * Routes a comment to the first enabled keyword-audio item whose keyword matches it, returning
 * that item's reply or a no-match result. The content is normalized once. Keywords from all items
 * are flattened and tried longest first, and each one is checked with KeywordMatchPolicy before
 * the hit is classed as exact or contains.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import java.util.Locale

object KeywordReplyRouter {

    fun matchKeywordReply(
        module: DirectorTtsModuleConfig,
        content: String
    ): KeywordReplyMatch {
        val normalizedContent = normalize(content)
        if (normalizedContent.isBlank()) {
            return KeywordReplyMatch(
                matched = false,
                matchType = KeywordMatchType.NONE,
                reason = "空弹幕，不处理。"
            )
        }

        // Pairs every trimmed, non-blank keyword with its item; the stable descending sort makes
        // longer keywords win and keeps equal lengths in item order.
        val candidates = module.items
            .filter { it.enabled && it.mode == DirectorTtsItemMode.KEYWORD_AUDIO }
            .flatMap { item ->
                item.keywords
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .map { keyword -> item to keyword }
            }
            .sortedByDescending { (_, keyword) -> keyword.length }

        // The bare return inside this inline forEach exits matchKeywordReply on the first hit,
        // while return@forEach only moves on to the next candidate.
        candidates.forEach { (item, keyword) ->
            if (!KeywordMatchPolicy.matches(keyword, normalizedContent)) return@forEach
            val normalizedKeyword = normalize(keyword)

            // For short or all-digit keywords, matches already required equality, so this check
            // only confirms it; keyword "7" hits content "7" alone.
            if (shouldUseExactMatch(normalizedKeyword)) {
                if (normalizedContent == normalizedKeyword) {
                    return KeywordReplyMatch(
                        matched = true,
                        matchType = KeywordMatchType.EXACT,
                        keyword = keyword,
                        item = item,
                        replyText = item.replyText,
                        reason = "短词或纯数字关键词，使用完全匹配。"
                    )
                }
                return@forEach
            }

            return KeywordReplyMatch(
                matched = true,
                matchType = KeywordMatchType.CONTAINS,
                keyword = keyword,
                item = item,
                replyText = item.replyText,
                reason = "弹幕与关键词双向命中（包含或核心短语）。"
            )
        }

        return KeywordReplyMatch(
            matched = false,
            matchType = KeywordMatchType.NONE,
            reason = "没有命中关键词，下一步应进入普通弹幕回复流程。"
        )
    }

    /**
     * Applies the same rule as KeywordMatchPolicy.isShortOrNumber to the normalized keyword.
     */
    fun shouldUseExactMatch(keyword: String): Boolean {
        val normalized = normalize(keyword)
        return normalized.length <= 1 || normalized.all { it.isDigit() }
    }

    /**
     * Strips the same characters as KeywordMatchPolicy.normalize, so content normalized here comes
     * through the second normalization inside matches unchanged.
     */
    fun normalize(text: String): String {
        return text.trim()
            .lowercase(Locale.ROOT)
            .replace(" ", "")
            .replace("\u3000", "")
            .replace("，", "")
            .replace(",", "")
            .replace("。", "")
            .replace("？", "")
            .replace("?", "")
            .replace("！", "")
            .replace("!", "")
            .replace("：", "")
            .replace(":", "")
            .replace("；", "")
            .replace(";", "")
    }
}
