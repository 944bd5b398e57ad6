/*
 * Holds one knowledge-base item; createdAt and updatedAt both default to the time of construction.
 */
package com.belnerel.liveassistant.domain.model

data class KnowledgeBaseEntry(
    val id: String,
    val title: String,
    val content: String,
    val tags: String = "",
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
