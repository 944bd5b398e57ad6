/*
 * Two values that select what the voice center shows.
 */
package com.belnerel.liveassistant.ui.mine

enum class VoiceCenterMode {
    LIBRARY,
    DIRECTOR_FIXED_PICKER,
}
