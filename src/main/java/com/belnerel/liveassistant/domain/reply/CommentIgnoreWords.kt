/*
 * Cleans an ignore-word list and finds the first listed word contained in a comment, both ignoring
 * case.
 */
package com.belnerel.liveassistant.domain.reply

import java.util.ArrayList
import java.util.LinkedHashSet

/**
 * Comment ignore words, matched case-insensitively against comment content.
 */
object CommentIgnoreWords {
    /**
     * Trims, drops blanks and removes case-insensitive duplicates, keeping the first spelling and
     * order: [" Foo ", "foo", ""] gives ["Foo"].
     */
    fun normalize(raw: List<String>?): List<String> {
        val out = LinkedHashSet<String>()
        val ordered = ArrayList<String>()
        for (item in raw.orEmpty()) {
            val trimmed = item.trim()
            if (trimmed.isEmpty()) continue
            val key = trimmed.lowercase()
            if (out.add(key)) ordered.add(trimmed)
        }
        return ordered
    }

    fun matches(content: String, ignoreWords: List<String>?): String? {
        val text = content.trim()
        // Blank content or a null list gives null; a hit returns the configured word, not the
        // comment.
        if (text.isEmpty()) return null
        val normalizedText = text.lowercase()
        val words = normalize(ignoreWords)
        return words.firstOrNull { word -> normalizedText.contains(word.lowercase()) }
    }
}
