/*
 * Reasons a generated audio clip can be refused for playback, covering lookup, session, file
 * integrity, task and sink checks.
 */
package com.belnerel.liveassistant.domain.model

enum class GeneratedAudioPlaybackRejectReason {
    AUDIO_NOT_FOUND,
    AUDIO_NOT_READY,
    SESSION_MISMATCH,
    CONFIG_MISMATCH,
    DEVICE_MISMATCH,
    SESSION_NOT_ACTIVE,
    AUDIO_EXPIRED,
    PART_FILE_REJECTED,
    PATH_OUTSIDE_SESSION_DIRECTORY,
    EMPTY_FILE,
    FILE_SIZE_MISMATCH,
    CONTENT_HASH_MISMATCH,
    DUPLICATE_ACTIVE_TASK,
    TASK_CREATION_FAILED,
    SINK_REJECTED
}
