/*
 * Immutable record of one cloned voice; the last two fields default to false and empty.
 */
package com.belnerel.liveassistant.data.local

data class ClonedVoice(
    val voiceId: String,
    val displayName: String,
    val targetModel: String,
    val createdAt: Long,
    val fallbackMode: Boolean = false,
    val previewFilePath: String = "",
)
