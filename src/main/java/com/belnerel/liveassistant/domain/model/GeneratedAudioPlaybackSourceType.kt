/*
 * Where a generated audio playback request came from.
 */
package com.belnerel.liveassistant.domain.model

enum class GeneratedAudioPlaybackSourceType {
    VIEWER_COMMENT,
    RUNTIME_INSTRUCTION,
    OTHER
}
