/*
 * Names the four status values a text-to-speech audio item can hold.
 */
package com.belnerel.liveassistant.domain.model

enum class TtsAudioStatus {
    WAITING,
    GENERATING,
    SUCCESS,
    FAILED
}
