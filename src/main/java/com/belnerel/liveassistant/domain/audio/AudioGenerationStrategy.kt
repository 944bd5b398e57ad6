/*
 * Lists the three ways audio for a line can be produced, each with a display label.
 */
package com.belnerel.liveassistant.domain.audio

enum class AudioGenerationStrategy(val label: String) {
    PREGENERATED_AUDIO("固定音频包"),
    FULL_SENTENCE_TTS("全句 TTS"),
    PREFIX_TTS_PLUS_SUFFIX_AUDIO("前段 TTS + 后段固定音频")
}
