/*
 * Lists the dispatch outcomes a comment can receive, each paired with a display label in Chinese.
 */
package com.belnerel.liveassistant.domain.reply

enum class CommentDispatchDecisionType(val text: String) {
    IGNORE("忽略"),
    SAFETY_BLOCK("安全拦截"),
    KEYWORD_HIT("关键词命中"),
    LIGHT_INTERACTION("轻互动，直接智能回复"),
    KNOWLEDGE_HIT("知识库命中"),
    KNOWLEDGE_MISS_MODEL("知识库未命中，模型谨慎补充"),
    KNOWLEDGE_MISS_FALLBACK("知识库未命中，兜底话术")
}
