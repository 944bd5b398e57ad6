/*
 * Names the two kinds of content a script entry can hold.
 */
package com.belnerel.liveassistant.domain.model

enum class ScriptEntryContentType {
    AUDIO_FILE,
    TEXT_GENERATED_AUDIO
}
