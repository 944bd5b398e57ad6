/*
 * Copies playback scheduler lifecycle events onto stored playback records. Each callback finds the
 * task's record and calls the matching store mark method, stamped with the current time. Tasks
 * that are not generated reply audio, have a blank idempotency key, or have no stored record or
 * record ID are ignored without error.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.data.local.GeneratedAudioPlaybackStore
import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask
import com.belnerel.liveassistant.domain.model.UnifiedTaskType

class GeneratedAudioPlaybackSchedulerObserver(
    private val playbackStore: GeneratedAudioPlaybackStore,
    private val now: () -> Long = { System.currentTimeMillis() }
) : UnifiedPlaybackSchedulerObserver {

    override fun onTaskQueued(task: UnifiedPlaybackTask) {
        update(task) { recordId -> playbackStore.markQueued(recordId, now()) }
    }

    override fun onTaskDispatched(task: UnifiedPlaybackTask) {
        update(task) { recordId -> playbackStore.markDispatched(recordId, now()) }
    }

    override fun onTaskRetrying(task: UnifiedPlaybackTask, retryCount: Int, reason: String) {
        update(task) { recordId ->
            playbackStore.markRetryQueued(
                recordId,
                reason,
                now()
            )
        }
    }

    override fun onTaskCompleted(task: UnifiedPlaybackTask) {
        update(task) { recordId -> playbackStore.markCompleted(recordId, now()) }
    }

    override fun onTaskFailed(task: UnifiedPlaybackTask, reason: String) {
        update(task) { recordId -> playbackStore.markFailed(recordId, reason, now()) }
    }

    // The interrupting task's ID is stored with the reason as part of the cancellation.
    override fun onTaskCancelled(
        task: UnifiedPlaybackTask,
        reason: String,
        interruptedByTaskId: String
    ) {
        update(task) { recordId ->
            playbackStore.markCancelled(
                recordId,
                reason,
                interruptedByTaskId,
                now()
            )
        }
    }

    override fun onTaskExpired(task: UnifiedPlaybackTask) {
        update(task) { recordId -> playbackStore.markExpired(recordId, now()) }
    }

    // Only generated reply audio with an idempotency key has a playback record to update.
    private inline fun update(
        task: UnifiedPlaybackTask,
        block: (recordId: String) -> Unit
    ) {
        // The type and key checks run before any store lookup.
        if (task.taskType != UnifiedTaskType.GENERATED_REPLY_AUDIO) return
        if (task.playbackIdempotencyKey.isBlank()) return
        // The record is found by scheduler task ID, not by idempotency key; a missing record or a
        // null record ID ends the update silently.
        val record = playbackStore.findByPlaybackTaskId(task.taskId) ?: return
        val recordId = record.playbackRecordId ?: return
        block(recordId)
    }
}
