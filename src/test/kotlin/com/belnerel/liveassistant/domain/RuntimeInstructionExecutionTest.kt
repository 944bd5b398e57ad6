/*
 * Runs RuntimeInstructionExecutionCoordinator with in-test lifecycle, text, audio and bridge
 * objects that share the mutable instruction, audio and task fields. The test calls execute, then
 * reports the staged task dispatched and completed through
 * RuntimeInstructionPlaybackResultAdapter. The bridge reads the audio the gateway stored, so the
 * audio has to be prepared before anything is enqueued. The assertions expect completion to mark
 * the execution record APPLIED and the instruction COMPLETED.
 */
package com.belnerel.liveassistant.domain

import com.belnerel.liveassistant.data.local.RuntimeInstructionExecutionStore
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionAudioGateway
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionBridge
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionExecutionCoordinator
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionLifecycle
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionPlaybackResultAdapter
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionTextGateway
import com.belnerel.liveassistant.domain.model.RuntimeInstruction
import com.belnerel.liveassistant.domain.model.RuntimeInstructionExecutionStatus
import com.belnerel.liveassistant.domain.model.RuntimeInstructionStatus
import com.belnerel.liveassistant.domain.model.SessionGeneratedAudio
import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask
import com.belnerel.liveassistant.domain.model.UnifiedTaskType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** An admin instruction is claimed, spoken, and applied once its audio reports completion. */
class RuntimeInstructionExecutionTest {
    /**
     * A var, so claim and confirm can replace it with copies, and findById returns whatever the
     * current value is.
     */
    private var instruction = RuntimeInstruction(instructionId = "i1", configId = "c1", deviceId = "d1", status = RuntimeInstructionStatus.ACTIVE)
    /**
     * Set by the audio gateway and read by the bridge; if enqueue ran first, the bridge's !! would
     * throw.
     */
    private var audio: SessionGeneratedAudio? = null
    /**
     * Holds the task the bridge built, which the test passes to the adapter.
     */
    private var task: UnifiedPlaybackTask? = null

    private val lifecycle = object : RuntimeInstructionLifecycle {
        override fun findById(instructionId: String) = instruction
        // Stores the request token as claimToken, so a later confirm with the same token succeeds.
        override fun claimForReply(instructionId: String, requestToken: String) = instruction.copy(claimToken = requestToken).also { instruction = it }
        // Completes only when the given token equals the stored claimToken; any other token
        // returns null and leaves the instruction unchanged.
        override fun confirmApplied(instructionId: String, requestToken: String) =
            instruction.takeIf { it.claimToken == requestToken }?.copy(status = RuntimeInstructionStatus.COMPLETED)?.also { instruction = it }
        // Releasing a claim and confirming a persistent apply both return the instruction as it
        // is.
        override fun releaseClaim(instructionId: String, requestToken: String, reason: String) = instruction
        override fun confirmPersistentApplied(instructionId: String, expectedVersion: Long) = instruction
    }
    private val text = object : RuntimeInstructionTextGateway {
        // Returns one set reply whatever the instruction and request.
        override suspend fun generate(instruction: RuntimeInstruction, request: RuntimeInstructionExecutionCoordinator.Request, requestToken: String, replyRequestId: String) = "今天全场包邮"
    }
    private val audioGateway = object : RuntimeInstructionAudioGateway {
        // Copies the request token, reply request id, instruction id and live session id into the
        // audio, so the bridge can carry them into the task.
        override suspend fun prepare(replyText: String, instruction: RuntimeInstruction, request: RuntimeInstructionExecutionCoordinator.Request, requestToken: String, replyRequestId: String) =
            SessionGeneratedAudio(replyText = replyText, requestToken = requestToken, replyRequestId = replyRequestId, instructionId = instruction.instructionId, liveSessionId = request.liveSessionId).also { audio = it }
    }
    private val bridge = object : RuntimeInstructionBridge {
        // Builds a GENERATED_REPLY_AUDIO task from the given ids, the claim token and the ids of
        // the prepared audio, and reports it staged.
        override fun enqueue(generatedAudioId: String, liveSessionId: String, configId: String, deviceId: String, claimToken: String): RuntimeInstructionBridge.Result {
            val a = audio!!
            task = UnifiedPlaybackTask(
                taskType = UnifiedTaskType.GENERATED_REPLY_AUDIO, generatedAudioId = generatedAudioId, liveSessionId = liveSessionId,
                instructionId = a.instructionId, instructionVersion = a.instructionVersion, replyRequestId = a.replyRequestId,
                requestToken = a.requestToken, claimToken = claimToken
            )
            // The first value is a set id, and the second is the task's own id, the same task that
            // the adapter sees later.
            return RuntimeInstructionBridge.Result.Staged("p1", task!!.taskId)
        }
    }

    @Test
    fun completedPlaybackAppliesTheInstruction() = runBlocking {
        val store = RuntimeInstructionExecutionStore()
        val coordinator = RuntimeInstructionExecutionCoordinator(lifecycle, store, text, audioGateway, bridge)
        // The cast fails the test if execute returns anything other than Staged.
        val started = coordinator.execute(RuntimeInstructionExecutionCoordinator.Request("i1", "c1", "d1", "s1"))
        val record = (started as RuntimeInstructionExecutionCoordinator.StartResult.Staged).record

        val adapter = RuntimeInstructionPlaybackResultAdapter(coordinator)
        // Dispatch is reported before completion, in the order a playback run produces them.
        adapter.onTaskDispatched(task!!)
        adapter.onTaskCompleted(task!!)

        // The !! fails the test if the store has no record under the execution id.
        assertEquals(RuntimeInstructionExecutionStatus.APPLIED, store.get(record.executionId)!!.status)
        assertEquals(RuntimeInstructionStatus.COMPLETED, instruction.status)
    }
}
