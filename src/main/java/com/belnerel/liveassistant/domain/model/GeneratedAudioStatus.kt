/*
 * States of a generated audio clip, from TTS request to removal.
 */
package com.belnerel.liveassistant.domain.model

enum class GeneratedAudioStatus {
    CREATED,
    REQUESTING_TTS,
    TTS_READY,
    DOWNLOADING,
    VERIFYING,
    READY,
    FAILED,
    EXPIRED,
    DELETED
}
