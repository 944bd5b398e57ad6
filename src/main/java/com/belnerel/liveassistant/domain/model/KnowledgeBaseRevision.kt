/*
 * Snapshots a knowledge base's name, description and entries under a version number.
 */
package com.belnerel.liveassistant.domain.model

data class KnowledgeBaseRevision(
    val version: Int,
    val name: String,
    val description: String,
    val entries: List<KnowledgeBaseEntry>,
    val createdAt: Long
)
