/*
 * Holds the chosen voice and its playback settings; speed, pitch and volume are strings that
 * default to "1.0".
 */
package com.belnerel.liveassistant.data.local

data class SetupVoice(
    val voiceId: String = "",
    val voiceName: String = "",
    val speed: String = "1.0",
    val pitch: String = "1.0",
    val volume: String = "1.0",
    val previewedVoiceId: String = "",
    val previewedAt: Long = 0,
    val voiceProfileId: String = ""
)
