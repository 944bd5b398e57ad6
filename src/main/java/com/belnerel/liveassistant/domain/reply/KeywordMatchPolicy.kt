/*
 * Decides whether a keyword hits a comment after normalizing both, using exact equality for short
 * or numeric keywords and two-way containment or character overlap otherwise.
 */
package com.belnerel.liveassistant.domain.reply

object KeywordMatchPolicy {

    /**
     * Trims, lowercases and deletes ordinary and full-width spaces plus common ASCII and
     * full-width punctuation.
     */
    fun normalize(text: String): String {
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
            .replace("：", "")
            .replace(":", "")
            .replace("；", "")
            .replace(";", "")
    }

    fun isShortOrNumber(keyword: String): Boolean {
        return keyword.length <= 1 || keyword.all { it.isDigit() }
    }

    fun matches(keyword: String, content: String): Boolean {
        val normalizedKeyword = normalize(keyword)
        if (normalizedKeyword.isBlank()) return false

        val normalizedContent = normalize(content)
        if (normalizedContent.isBlank()) return false

        // Blank keywords were rejected above, so this only catches one-character or all-digit
        // keywords.
        if (isShortOrNumber(normalizedKeyword)) {
            return normalizedContent == normalizedKeyword
        }

        if (normalizedContent.contains(normalizedKeyword)) {
            return true
        }

        // Fallback for long keywords: content of at least two characters, no shorter than a
        // quarter of the keyword, whose every character occurs in the keyword. Example: keyword
        // "abcdefgh" and content "ca" give 2*4=8, not below 8, so they match.
        if (normalizedKeyword.length >= 5) {
            if (normalizedContent.length < 2) return false
            if ((normalizedContent.length * 4) < normalizedKeyword.length) return false
            return normalizedContent.all { normalizedKeyword.contains(it) }
        }

        // Reverse containment: keyword "abcd" matches content "bc".
        if (normalizedContent.length < 2) return false
        return normalizedKeyword.contains(normalizedContent)
    }
}
