package com.belnerel.liveassistant.domain.reply

/**
 * Tells what to do with one comment: skip it, speak directTtsText, or send aiPrompt to the model.
 */
data class LiveCommentReplyRuntimeAction(
    val shouldIgnore: Boolean,
    val shouldCallModel: Boolean,
    val directTtsText: String,
    val aiPrompt: String,
    val routeText: String,
    val reason: String
)
