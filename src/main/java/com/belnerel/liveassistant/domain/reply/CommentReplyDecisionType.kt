/*
 * Lists the possible reply decisions for a comment, and each one carries a Chinese display label
 * in text.
 */
package com.belnerel.liveassistant.domain.reply

enum class CommentReplyDecisionType(val text: String) {
    IGNORE("忽略"),
    SAFETY_BLOCK("安全拦截"),
    LIGHT_INTERACTION("轻互动，直接智能回复"),
    KNOWLEDGE_HIT("知识库命中"),
    KNOWLEDGE_MISS_MODEL("知识库未命中，允许模型谨慎补充"),
    KNOWLEDGE_MISS_FALLBACK("知识库未命中，走兜底话术")
}
