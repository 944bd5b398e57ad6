/*
 * Holds a synthesized TTS audio's URL, file path, text length and point figures.
 */
package com.belnerel.liveassistant.data.remote

data class ManagedTtsAudioResult(
    val audioUrl: String,
    val filePath: String,
    val textChars: Int,
    val chargedPoints: Int,
    val balancePoints: Int
)
