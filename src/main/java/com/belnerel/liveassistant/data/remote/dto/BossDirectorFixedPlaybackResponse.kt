/*
 * Describes one fixed playback result. It links session, config, playback, command, script item
 * and audio ids with an audio type, the preferCache and dispatched flags, and a rawBody string.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossDirectorFixedPlaybackResponse(
    val liveSessionId: String,
    val configId: String,
    val playbackId: String,
    val commandId: String,
    val scriptItemId: String,
    val audioId: String,
    val audioType: String,
    val preferCache: Boolean,
    val dispatched: Boolean,
    val rawBody: String,
)
