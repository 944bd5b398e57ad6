/*
 * Choice between two playback orders, random or in sequence.
 */
package com.belnerel.liveassistant.domain.model

enum class PlayMode {
    RANDOM,
    SEQUENTIAL
}
