/*
 * Holds one queued script line for live playback: its text, source pack and line, scene type,
 * audio references and duration.
 */
package com.belnerel.liveassistant.domain.model

data class LivePlaybackQueueItem(
    val id: String,
    val moduleName: String,
    val text: String,
    val sourcePackName: String = "",
    val sourceLineNumber: Int? = null,
    val sceneType: String = "COLD_SCENE",
    val audioPath: String = "",
    val audioUrl: String = "",
    val resolvedAudioUrl: String = "",
    val durationSeconds: Int = 0
)
