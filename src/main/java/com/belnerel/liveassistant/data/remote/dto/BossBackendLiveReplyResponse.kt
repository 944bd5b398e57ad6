/*
 * Carries one live reply: its text, an audio URL, LLM and TTS cache flags, nullable task IDs for
 * each, provider info and the raw body.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendLiveReplyResponse(
    val replyText: String,
    val audioUrl: String,
    val llmCached: Boolean,
    val ttsCached: Boolean,
    val llmTaskId: Long?,
    val ttsTaskId: Long?,
    val provider: BossBackendProviderInfo,
    val rawBody: String,
)
