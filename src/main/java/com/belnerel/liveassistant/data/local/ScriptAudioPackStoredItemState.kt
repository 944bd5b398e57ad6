/*
 * Immutable record of one stored audio-pack item: a required status, plus defaulted schema
 * version, audio locations, voice, cache flag and messages.
 */
package com.belnerel.liveassistant.data.local

data class ScriptAudioPackStoredItemState(
    val status: String,
    val audioPackSchemaVersion: Int = 1,
    val audioUrl: String = "",
    val resolvedAudioUrl: String = "",
    val localAudioPath: String = "",
    val voiceId: String = "",
    val cached: Boolean? = null,
    val notice: String = "",
    val errorMessage: String = "",
)
