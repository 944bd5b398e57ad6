/*
 * Records one handled viewer comment with its route label and decision details; createdAt defaults
 * to the construction time in epoch milliseconds.
 */
package com.belnerel.liveassistant.domain.reply

data class LiveCommentReplyLog(
    val id: String,
    val configId: String,
    val viewerName: String,
    val content: String,
    val routeText: String,
    val finalText: String = "",
    val aiPrompt: String = "",
    val matchedKeyword: String = "",
    val knowledgeTitle: String = "",
    val score: Int = 0,
    val reason: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
