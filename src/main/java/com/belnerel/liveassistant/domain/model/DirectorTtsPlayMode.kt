/*
 * Chooses whether director TTS items play in order or at random.
 */
package com.belnerel.liveassistant.domain.model

enum class DirectorTtsPlayMode {
    SEQUENCE,
    RANDOM
}
