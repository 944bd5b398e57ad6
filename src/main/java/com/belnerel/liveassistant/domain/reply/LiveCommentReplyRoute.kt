/*
 * Lists the reply routes a comment can take; each label is copied into routeText by the runtime.
 */
package com.belnerel.liveassistant.domain.reply

enum class LiveCommentReplyRoute(val text: String) {
    IGNORE("忽略"),
    BLOCKED_SAFE_REPLY("违规安全回复"),
    KEYWORD_REPLY("关键词回复"),
    KNOWLEDGE_REPLY("知识库回复"),
    MODEL_GENERAL_REPLY("模型谨慎回复"),
    FALLBACK_REPLY("兜底回复")
}
