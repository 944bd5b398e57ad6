/*
 * Describes a voice profile: fixed TTS provider and voice ID, tags, sample audio, status fields
 * and raw body.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossVoiceProfile(
    val voiceProfileId: String,
    val displayName: String,
    val fixedTtsProvider: String,
    val fixedVoiceId: String,
    val gender: String = "UNKNOWN",
    val languages: List<String> = emptyList(),
    val styleTags: List<String> = emptyList(),
    val searchAliases: List<String> = emptyList(),
    val sampleAudioAssets: List<BossVoiceSampleAsset> = emptyList(),
    val description: String = "",
    val matchStatus: String = "UNAVAILABLE",
    val sampleAudioAssetId: String = "",
    val availabilityState: String = "UNAVAILABLE",
    val version: Int,
    val rawBody: String
)
