/*
 * Pairs a knowledge-base entry with an integer search score.
 */
package com.belnerel.liveassistant.domain.model

data class KnowledgeBaseSearchResult(val entry: KnowledgeBaseEntry, val score: Int)
