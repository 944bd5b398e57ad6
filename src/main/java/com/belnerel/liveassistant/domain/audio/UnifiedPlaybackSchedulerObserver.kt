/*
 * Listener for task lifecycle events from the scheduler. Every method has an empty default body,
 * so an implementation overrides only the events it needs.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask

interface UnifiedPlaybackSchedulerObserver {
    fun onTaskQueued(task: UnifiedPlaybackTask) = Unit

    fun onTaskDispatched(task: UnifiedPlaybackTask) = Unit

    fun onTaskCompleted(task: UnifiedPlaybackTask) = Unit

    fun onTaskFailed(task: UnifiedPlaybackTask, reason: String) = Unit

    fun onTaskRetrying(task: UnifiedPlaybackTask, retryCount: Int, reason: String) = Unit

    fun onTaskCancelled(
        task: UnifiedPlaybackTask,
        reason: String,
        interruptedByTaskId: String,
    ) = Unit

    fun onTaskExpired(task: UnifiedPlaybackTask) = Unit
}
