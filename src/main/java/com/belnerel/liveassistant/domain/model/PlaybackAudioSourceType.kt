/*
 * Lists the three kinds of origin a playback audio source can come from.
 */
package com.belnerel.liveassistant.domain.model

enum class PlaybackAudioSourceType {
    LOCAL_FILE,
    REMOTE_URL,
    AUDIO_ASSET
}
