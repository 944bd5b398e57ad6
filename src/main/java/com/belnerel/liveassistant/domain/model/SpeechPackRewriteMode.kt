/*
 * Lists three rewrite strengths for a speech pack, each with a text label.
 */
package com.belnerel.liveassistant.domain.model

enum class SpeechPackRewriteMode(val text: String) {
    LIGHT(""),
    MEDIUM(""),
    STRONG("")
}
