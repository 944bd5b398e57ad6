/*
 * Lists the four director TTS module types, named like the item modes.
 */
package com.belnerel.liveassistant.domain.model

enum class DirectorTtsModuleType {
    FIXED_AUDIO,
    DYNAMIC_SPLICE,
    FULL_TTS,
    KEYWORD_AUDIO
}
