/*
 * Immutable value carrying a voice id, target model, and a fallback flag with its reason.
 */
package com.belnerel.liveassistant.data.remote

data class PlatformClonedVoiceResult(
    val voiceId: String,
    val targetModel: String,
    val fallbackMode: Boolean,
    val fallbackReason: String
)
