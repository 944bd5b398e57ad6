/*
 * Playback endpoint kinds for a device. LiveDeviceConfig defaults to ANDROID_APP.
 */
package com.belnerel.liveassistant.domain.model

enum class LivePlaybackDeviceType {
    ANDROID_APP,
    WEB_PLAYER,
    LEGACY_EXTERNAL_A,
    LEGACY_EXTERNAL_B
}
