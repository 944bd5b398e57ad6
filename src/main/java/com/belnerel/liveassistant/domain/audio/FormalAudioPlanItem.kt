/*
 * Pairs a speech pack item with its fingerprint and an optional reused task, null by default.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.SpeechPackItem
import com.belnerel.liveassistant.domain.model.TtsAudioTask

data class FormalAudioPlanItem(
    val item: SpeechPackItem,
    val fingerprint: String,
    val reusedTask: TtsAudioTask? = null,
)
