/*
 * Holds a voice sample's id, label, audio URL and sample language.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossVoiceSampleAsset(
    val id: String = "",
    val label: String = "",
    val audioUrl: String = "",
    val sampleLanguage: String = ""
)
