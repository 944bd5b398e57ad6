/*
 * Holds one configurable script template for a module, with its playback and timing settings.
 */
package com.belnerel.liveassistant.domain.model

/**
 * fixedAudioFilePath is the only nullable field, so callers must handle a template without fixed
 * audio.
 */
data class ScriptTemplate(
    val id: String,
    val configId: String,
    val module: ScriptModule,
    val text: String,
    val enabled: Boolean,
    val playMode: PlayMode,
    val priority: Int,
    val allowInterrupt: Boolean,
    val intervalSeconds: Int,
    val fixedAudioFilePath: String?,
    val createdAt: Long,
    val updatedAt: Long
)
