package com.belnerel.liveassistant.data.remote

/**
 * The preview audio as returned by the platform (WAV bytes), played through TemporaryAudioPreviewPlayer.
 */
class PlatformTtsPreviewAudio(
    val bytes: ByteArray
)
