/*
 * Holds a versioned knowledge base of entries and ranks its enabled entries against a free-text
 * query. The query becomes words plus character bigrams, and each enabled entry is scored by where
 * the whole query and each keyword appear; the highest-scoring entries come first.
 */
package com.belnerel.liveassistant.domain.model

data class KnowledgeBase(
    val id: String,
    val name: String,
    val description: String = "",
    val entries: List<KnowledgeBaseEntry> = emptyList(),
    val lifecycle: KnowledgeBaseLifecycle = KnowledgeBaseLifecycle.DRAFT,
    val version: Int = 1,
    val publishedAt: Long = 0L,
    val history: List<KnowledgeBaseRevision> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    val entryCount: Int
        get() = entries.size

    val enabledEntryCount: Int
        get() = entries.count { it.enabled }
}

fun searchKnowledgeBaseEntries(
    query: String,
    knowledgeBase: KnowledgeBase?,
    limit: Int = 5
): List<KnowledgeBaseSearchResult> {
    if (knowledgeBase == null || query.isBlank()) return emptyList()
    val queryNorm = query.trim().lowercase()
    // Splits on spaces and ASCII and full-width punctuation and drops one-character pieces, so a
    // one-character query scores only through the whole-query match.
    val words = queryNorm
        .split(" ", "，", ",", "。", "？", "?", "、", "|", "~", "！", "!")
        .map { it.trim() }
        .filter { it.length >= 2 }
    // Character bigrams of the whole normalized query
    val bigrams = if (queryNorm.length >= 2) {
        (0 until queryNorm.length - 1).map { queryNorm.substring(it, it + 2) }
    } else {
        emptyList()
    }
    val keywords = (words + bigrams).distinct()

    return knowledgeBase.entries
        .filter { it.enabled }
        .map { entry ->
            var score = 0
            val titleLower = entry.title.lowercase()
            val contentLower = entry.content.lowercase()
            val tagsLower = entry.tags.lowercase()

            if (titleLower.contains(queryNorm) || contentLower.contains(queryNorm) || tagsLower.contains(queryNorm)) {
                score += 10
            }
            // Each keyword scores once, at the first field it hits: 5 for the title, else 2 for
            // content or tags. For example, query "ab" against title "xab" gives 10 + 5 = 15,
            // because the word and the bigram dedupe to one keyword.
            for (kw in keywords) {
                if (titleLower.contains(kw)) score += 5
                else if (contentLower.contains(kw)) score += 2
                else if (tagsLower.contains(kw)) score += 2
            }
            // Zero-score entries are dropped, and stable sorting keeps tied entries in list order.
            if (score > 0) KnowledgeBaseSearchResult(entry, score) else null
        }
        .filterNotNull()
        .sortedByDescending { it.score }
        .take(limit)
}
