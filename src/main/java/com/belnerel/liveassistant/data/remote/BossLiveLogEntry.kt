/*
 * Holds one live-log event; viewerName and commentText default to empty strings.
 */
package com.belnerel.liveassistant.data.remote

data class BossLiveLogEntry(
    val at: Long,
    val sceneType: String,
    val text: String,
    val viewerName: String = "",
    val commentText: String = "",
)
