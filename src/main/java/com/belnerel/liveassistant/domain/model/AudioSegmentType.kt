/*
 * Lists the two kinds of AudioSegment, set through its type field.
 */
package com.belnerel.liveassistant.domain.model

enum class AudioSegmentType {
    FIXED_AUDIO,
    DYNAMIC_TTS
}
