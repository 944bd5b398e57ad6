/*
 * Produces the reply text for a runtime instruction. It suspends while generating and is given the
 * coordinator's request plus the request token and reply request id.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.RuntimeInstruction

interface RuntimeInstructionTextGateway {
    suspend fun generate(
        instruction: RuntimeInstruction,
        request: RuntimeInstructionExecutionCoordinator.Request,
        requestToken: String,
        replyRequestId: String
    ): String
}
