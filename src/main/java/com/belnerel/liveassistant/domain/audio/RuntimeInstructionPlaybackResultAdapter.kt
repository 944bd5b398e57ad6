/*
 * Turns playback scheduler events into PlaybackExecutionResult records for the runtime instruction
 * coordinator. Only generated reply audio is reported. The scheduler calls the observer methods,
 * and each dispatch, completion, failure, cancellation or expiry goes through the single deliver
 * path with one matching state. Queueing is not reported. The clock is passed in as now,
 * defaulting to System.currentTimeMillis, and each result reads it exactly once.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.DeviceTerminalType
import com.belnerel.liveassistant.domain.model.PlaybackExecutionResult
import com.belnerel.liveassistant.domain.model.PlaybackExecutionState
import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask
import com.belnerel.liveassistant.domain.model.UnifiedTaskType

class RuntimeInstructionPlaybackResultAdapter(
    private val coordinator: RuntimeInstructionExecutionCoordinator,
    private val now: () -> Long = System::currentTimeMillis
) : UnifiedPlaybackSchedulerObserver {
    /**
     * Queueing is not reported, so the coordinator first hears of a task when it is dispatched as
     * STARTED.
     */
    override fun onTaskQueued(task: UnifiedPlaybackTask) = Unit
    override fun onTaskDispatched(task: UnifiedPlaybackTask) = deliver(task, PlaybackExecutionState.STARTED)
    override fun onTaskCompleted(task: UnifiedPlaybackTask) = deliver(task, PlaybackExecutionState.COMPLETED)
    override fun onTaskFailed(task: UnifiedPlaybackTask, reason: String) = deliver(task, PlaybackExecutionState.FAILED, reason)
    /**
     * interruptedByTaskId is dropped. Only the cancel reason reaches the coordinator.
     */
    override fun onTaskCancelled(task: UnifiedPlaybackTask, reason: String, interruptedByTaskId: String) = deliver(task, PlaybackExecutionState.CANCELLED, reason)
    /**
     * Expiry has no reason argument, so the fixed reason AUDIO_EXPIRED is used.
     */
    override fun onTaskExpired(task: UnifiedPlaybackTask) = deliver(task, PlaybackExecutionState.EXPIRED, "AUDIO_EXPIRED")

    private fun deliver(task: UnifiedPlaybackTask, state: PlaybackExecutionState, reason: String = "") {
        // Tasks of any other type, such as script or viewer audio, are ignored here. Only
        // generated reply audio carries the instruction and claim fields that the coordinator
        // matches on.
        if (task.taskType != UnifiedTaskType.GENERATED_REPLY_AUDIO) return
        // Each result sets exactly one timestamp and leaves the other two at 0. STARTED sets
        // startedAt, COMPLETED sets completedAt, and FAILED, CANCELLED and EXPIRED set
        // failedAt. Both executionToken and requestToken are filled from task.requestToken.
        coordinator.onPlaybackResult(
            PlaybackExecutionResult(
                playbackTaskId = task.taskId,
                deviceId = task.deviceId,
                deviceType = DeviceTerminalType.ANDROID_APP,
                liveSessionId = task.liveSessionId,
                executionToken = task.requestToken,
                result = state,
                instructionId = task.instructionId,
                instructionVersion = task.instructionVersion,
                claimToken = task.claimToken,
                requestToken = task.requestToken,
                replyRequestId = task.replyRequestId,
                startedAt = if (state == PlaybackExecutionState.STARTED) now() else 0L,
                completedAt = if (state == PlaybackExecutionState.COMPLETED) now() else 0L,
                failedAt = if (state == PlaybackExecutionState.STARTED || state == PlaybackExecutionState.COMPLETED) 0L else now(),
                failedReason = reason
            )
        )
    }
}
