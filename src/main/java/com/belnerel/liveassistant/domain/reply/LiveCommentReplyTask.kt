/*
 * Immutable record of one viewer comment's reply job: its route text, state, speech or model text,
 * audio references and blocked terms. Changes are made by copying it with new values.
 */
package com.belnerel.liveassistant.domain.reply

data class LiveCommentReplyTask(
    val id: String,
    val configId: String,
    val viewerName: String,
    val content: String,
    val routeText: String,
    val status: LiveCommentReplyTaskState,
    val directTtsText: String = "",
    val aiPrompt: String = "",
    val finalModelText: String = "",
    val ttsAudioTaskId: String = "",
    val fixedAudioPath: String = "",
    val reason: String = "",
    val customTerms: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
