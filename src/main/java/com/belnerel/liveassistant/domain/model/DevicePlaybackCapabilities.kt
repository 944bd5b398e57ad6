/*
 * Describes which playback features a device terminal supports as Boolean flags, with fixed
 * profiles kept in the companion object.
 */
package com.belnerel.liveassistant.domain.model

data class DevicePlaybackCapabilities(
    val supportsLocalFile: Boolean,
    val supportsRemoteAudioUrl: Boolean,
    val supportsAudioAsset: Boolean,
    val supportsPlaybackAck: Boolean,
    val supportsInterrupt: Boolean,
    val supportsVolumeControl: Boolean,
    val supportsMute: Boolean,
    val supportsOfflineQueue: Boolean,
    val supportsContentHashVerification: Boolean,
) {
    companion object {
        /**
         * The Android app plays local files, not remote URLs, and is the only profile with volume
         * control.
         */
        val AndroidApp = DevicePlaybackCapabilities(
            supportsLocalFile = true,
            supportsRemoteAudioUrl = false,
            supportsAudioAsset = false,
            supportsPlaybackAck = true,
            supportsInterrupt = true,
            supportsVolumeControl = true,
            supportsMute = true,
            supportsOfflineQueue = false,
            supportsContentHashVerification = true,
        )

        /**
         * BossC3 plays remote audio URLs instead of local files; neither profile supports audio
         * assets or an offline queue.
         */
        val BossC3 = DevicePlaybackCapabilities(
            supportsLocalFile = false,
            supportsRemoteAudioUrl = true,
            supportsAudioAsset = false,
            supportsPlaybackAck = true,
            supportsInterrupt = true,
            supportsVolumeControl = false,
            supportsMute = true,
            supportsOfflineQueue = false,
            supportsContentHashVerification = true,
        )

        /**
         * Refers to the same BossC3 instance, so legacy external terminals share its flags.
         */
        val LegacyExternal = BossC3
    }
}
