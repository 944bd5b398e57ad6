/*
 * Declares the suspending step that turns generated reply text for a runtime instruction into
 * session audio; it may return null instead of audio.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.RuntimeInstruction
import com.belnerel.liveassistant.domain.model.SessionGeneratedAudio

interface RuntimeInstructionAudioGateway {
    suspend fun prepare(
        replyText: String,
        instruction: RuntimeInstruction,
        request: RuntimeInstructionExecutionCoordinator.Request,
        requestToken: String,
        replyRequestId: String
    ): SessionGeneratedAudio?
}
