/*
 * Describes one tts voice; only id and name are required, and voiceType defaults to "official"
 * when omitted.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendTtsVoice(
    val id: String,
    val name: String,
    val gender: String = "",
    val styleTags: List<String> = emptyList(),
    val description: String = "",
    val voiceType: String = "official",
)
