/*
 * Lists the four lifecycle states of a speech pack, each with a text label.
 */
package com.belnerel.liveassistant.domain.model

enum class SpeechPackLifecycle(val text: String) {
    PENDING(""),
    DRAFT(""),
    ACTIVE(""),
    RECYCLED("")
}
