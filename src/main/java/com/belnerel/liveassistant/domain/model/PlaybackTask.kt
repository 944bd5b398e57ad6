/*
 * Describes one playback item: its text, source module, audio segments, LLM and TTS flags,
 * priority, status and creation time.
 */
package com.belnerel.liveassistant.domain.model

data class PlaybackTask(
    val taskId: String,
    val displayText: String,
    val sourceModule: ScriptModule,
    val playType: String,
    val audioSegments: List<AudioSegment>,
    val consumeLLM: Boolean,
    val consumeTTS: Boolean,
    val priority: Int,
    val status: PlaybackStatus,
    val createdAt: Long
)
