package com.belnerel.liveassistant.domain.audio

/**
 * Planner result: fixed local audio, a dynamic clause spoken before fixed audio, or full-sentence
 * TTS with its reason.
 */
sealed interface HybridSpeechPlan {
    data class FixedAudio(val localAudioPath: String) : HybridSpeechPlan

    data class DynamicThenFixed(
        val dynamicClause: String,
        val localFixedAudioPath: String
    ) : HybridSpeechPlan

    data class FullSentenceTts(
        val text: String,
        val reason: String
    ) : HybridSpeechPlan
}
