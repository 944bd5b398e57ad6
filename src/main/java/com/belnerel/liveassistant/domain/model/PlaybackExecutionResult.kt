/*
 * Records one device's reported outcome for a playback task, linking the task, live session,
 * device and tokens to a result state.
 */
package com.belnerel.liveassistant.domain.model

/**
 * Optional fields default to an empty string or zero, so a result can leave out values it lacks.
 */
data class PlaybackExecutionResult(
    val playbackTaskId: String,
    val playbackRecordId: String = "",
    val deviceId: String,
    val deviceType: DeviceTerminalType,
    val liveSessionId: String,
    val executionToken: String,
    val result: PlaybackExecutionState,
    val instructionId: String = "",
    val instructionVersion: Long = 0L,
    val claimToken: String = "",
    val requestToken: String = "",
    val replyRequestId: String = "",
    val startedAt: Long = 0L,
    val completedAt: Long = 0L,
    val failedAt: Long = 0L,
    val failedReason: String = "",
    val deviceAckId: String = ""
)
