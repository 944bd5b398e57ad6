/*
 * Adapts the scheduler to the generated-audio sink. Only GENERATED_REPLY_AUDIO tasks are enqueued,
 * and any scheduler verdict other than ACCEPTED becomes a failed Result.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask
import com.belnerel.liveassistant.domain.model.UnifiedTaskType

class UnifiedPlaybackSchedulerGeneratedAudioSink(
    private val scheduler: UnifiedPlaybackScheduler,
) : GeneratedAudioPlaybackTaskSink {
    /**
     * Volatile so other threads see the latest verdict. It stays null until a task of the accepted
     * type is submitted, and wrong-type tasks leave it unchanged.
     */
    @Volatile
    var lastAdmission: SchedulerEnqueueResult? = null
        private set

    override fun submit(task: UnifiedPlaybackTask): Result<Unit> {
        if (task.taskType != UnifiedTaskType.GENERATED_REPLY_AUDIO) {
            return Result.failure(IllegalArgumentException("Only GENERATED_REPLY_AUDIO is accepted"))
        }
        val admission = scheduler.tryEnqueue(task, true)
        lastAdmission = admission
        return if (admission == SchedulerEnqueueResult.ACCEPTED) {
            Result.success(Unit)
        } else {
            Result.failure(IllegalStateException("Scheduler rejected generated audio: $admission"))
        }
    }
}
