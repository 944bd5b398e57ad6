/*
 * Screens nicknames, comments and TTS text against a built-in list of risk terms plus any
 * caller-supplied terms, and returns an Inspection naming the first hit. The three public inspect
 * functions all pass through to the same private check. That check first looks for a "100%" claim
 * in the NFKC form of the text. It then reduces both the text and each term to a compact form and
 * does a plain substring match.
 */
package com.belnerel.liveassistant.domain.reply

import java.text.Normalizer
import java.util.Locale

/**
 * Lightweight safety checks for nicknames, comments and TTS text.
 * Callers may pass extra custom terms on top of the built-in list.
 */
object SpokenTextSafetyGuard {

    const val SAFE_NICKNAME_FALLBACK = "这位家人"

    /**
     * safe is false on the first hit. matchedTerm then holds the trimmed term as it was written,
     * or "100%". When safe is true, matchedTerm keeps its empty default.
     */
    data class Inspection(val safe: Boolean, val matchedTerm: String = "")

    /**
     * Order matters because the first matching term is the one reported. For "加v信", "加v" is
     * reported, because it comes before "v信".
     */
    private val builtInRiskTerms = listOf(
        "微信", "威信", "薇信", "微芯", "加微", "加v", "v信", "vx", "扣扣", "qq", "私信",
        "电话", "手机号", "二维码", "站外", "银行卡", "转账", "傻逼", "煞笔", "草你",
        "操你", "色情", "裸聊", "约炮", "杀人", "炸弹",
        "全网最低", "最低价", "最低价格", "最便宜", "史上最低", "全国最低", "全球最低",
        "百分百", "百分之百", "绝对", "永久有效", "永久", "保证效果",
        "无效退款", "根治", "根治率", "彻底治愈", "立竿见影", "药到病除",
        "最后几单", "最后一件", "马上涨价", "即将涨价", "错过再等一年", "限量最后",
    )

    /** Hard-block: percentages that read like absolute superiority (e.g. 100%). */
    private val absolutePercentClaim = Regex("100\\s*%")

    fun inspectNickname(nickname: String, customTerms: List<String> = emptyList()): Inspection =
        inspect(nickname, customTerms)

    fun inspectComment(comment: String, customTerms: List<String> = emptyList()): Inspection =
        inspect(comment, customTerms)

    fun inspectTtsText(text: String, customTerms: List<String> = emptyList()): Inspection =
        inspect(text, customTerms)

    /**
     * Folds width and compatibility forms (NFKC), lowercases and keeps only letters, digits and
     * Han. For example, "Ｖ X！" becomes "vx", so spacing and punctuation cannot split a term.
     */
    fun normalizeForMatch(raw: String): String {
        val nfkc = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        return buildString(nfkc.length) {
            for (ch in nfkc.lowercase(Locale.ROOT)) {
                if (ch.isLetterOrDigit() || isHan(ch)) append(ch)
            }
        }
    }

    private fun inspect(raw: String, customTerms: List<String>): Inspection {
        val nfkc = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        // This runs on the NFKC form before compaction, because compaction strips "%" and spaces.
        // Fullwidth "１００ ％" folds to "100 %" and still matches.
        if (absolutePercentClaim.containsMatchIn(nfkc)) {
            return Inspection(safe = false, matchedTerm = "100%")
        }
        val compact = normalizeForMatch(raw)
        // Text made only of symbols or whitespace compacts to empty and is always reported safe.
        if (compact.isBlank()) return Inspection(safe = true)

        // Built-in terms come first, so when a custom term compacts to the same form (for example
        // "VX" against "vx"), the built-in spelling is kept and reported.
        val terms = (builtInRiskTerms + customTerms)
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { normalizeForMatch(it) }

        for (term in terms) {
            val termCompact = normalizeForMatch(term)
            // A term made only of punctuation compacts to empty, and an empty string is contained
            // in every text. The blank check keeps such a term from flagging everything.
            if (termCompact.isNotBlank() && compact.contains(termCompact)) {
                return Inspection(safe = false, matchedTerm = term)
            }
        }
        return Inspection(safe = true)
    }

    /**
     * These are the CJK Extension A, Unified Ideographs and Compatibility Ideographs ranges within
     * a single UTF-16 char.
     */
    private fun isHan(c: Char): Boolean =
        c.code in 0x3400..0x4DBF || c.code in 0x4E00..0x9FFF || c.code in 0xF900..0xFAFF
}
