/*
 * Defines the audio pack states that the overview maps to user messages.
 */
package com.belnerel.liveassistant.ui.live

enum class ScriptAudioPackStatus {
    NO_CONFIG,
    RULES_UPGRADED,
    NOT_GENERATED,
    GENERATING,
    PARTIAL,
    READY,
    FAILED
}
