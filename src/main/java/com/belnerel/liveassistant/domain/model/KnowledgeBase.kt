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
