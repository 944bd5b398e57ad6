/*
 * Declares how generated audio is handed to playback for one live session under a claim token,
 * answering Staged with ids or Rejected with a reason.
 */
package com.belnerel.liveassistant.domain.audio

interface RuntimeInstructionBridge {
    fun enqueue(
        generatedAudioId: String,
        liveSessionId: String,
        configId: String,
        deviceId: String,
        claimToken: String
    ): Result

    sealed interface Result {
        data class Staged(
            val playbackRecordId: String,
            val playbackTaskId: String
        ) : Result

        data class Rejected(val reason: String) : Result
    }
}
