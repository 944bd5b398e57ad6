/*
 * Four item modes; DYNAMIC_SPLICE and FULL_TTS make a module report dynamic cost.
 */
package com.belnerel.liveassistant.domain.model

enum class DirectorTtsItemMode {
    FIXED_AUDIO,
    DYNAMIC_SPLICE,
    FULL_TTS,
    KEYWORD_AUDIO
}
