/*
 * Immutable value holding the chosen reply route for a live comment, plus optional details for
 * that route.
 */
package com.belnerel.liveassistant.domain.reply

/**
 * Every field except type defaults to an empty string or zero when it is not passed.
 */
data class LiveCommentReplyDecision(
    val type: LiveCommentReplyRoute,
    val finalText: String = "",
    val aiPrompt: String = "",
    val matchedKeyword: String = "",
    val fixedAudioPath: String = "",
    val knowledgeTitle: String = "",
    val score: Int = 0,
    val reason: String = ""
)
