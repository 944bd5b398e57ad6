/*
 * Holds one logged knowledge hit, stored as JSON by KnowledgeHitLogStore.
 */
package com.belnerel.liveassistant.data.local

data class KnowledgeHitRecord(
    val kbId: String,
    val at: Long,
    val comment: String,
    val entryTitle: String,
    val score: Int,
)
