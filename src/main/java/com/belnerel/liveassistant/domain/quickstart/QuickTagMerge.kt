/*
 * Merges, tests and removes tags kept in one text value, comparing trimmed entries without regard
 * to case.
 */
package com.belnerel.liveassistant.domain.quickstart

object QuickTagMerge {
    /** 单选：结果即该标签 */
    fun single(existing: String, tag: String): String = tag.trim()

    /** 多选：新标签在前，已有在后，忽略大小写去重 */
    fun multi(existing: String, tags: List<String>): String {
        val existingList = existing.split(*charArrayOf()).map { it.trim() }.filter { it.isNotBlank() }
        val incoming = tags.map { it.trim() }.filter { it.isNotBlank() }
        // An incoming tag is dropped when any existing entry matches it ignoring case, e.g.
        // existing "b" with tags [" A ", "B", ""] leaves ["A"].
        val newTags = incoming.filter { tag -> !existingList.any { it.equals(tag, ignoreCase = true) } }
        // New tags go first, so the example merges to ["A", "b"] before joining.
        val merged = newTags + existingList
        return merged.joinToString("")
    }

    fun contains(existing: String, tag: String): Boolean =
        existing.split(*charArrayOf()).any { it.trim().equals(tag.trim(), ignoreCase = true) }

    /**
     * Blank entries are dropped along with every case-insensitive match of the trimmed tag.
     */
    fun remove(existing: String, tag: String): String {
        val filtered = existing.split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.equals(tag.trim(), ignoreCase = true) }
        return filtered.joinToString("")
    }
}
