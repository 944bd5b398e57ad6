/*
 * Uses an executor that only records each started task's display text and never calls back, so
 * playback moves on only when the test calls onPlaybackCompleted.
 */
package com.belnerel.liveassistant.domain

import com.belnerel.liveassistant.domain.audio.UnifiedPlaybackExecutor
import com.belnerel.liveassistant.domain.audio.UnifiedPlaybackScheduler
import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask
import com.belnerel.liveassistant.domain.model.UnifiedTaskType
import org.junit.Assert.assertEquals
import org.junit.Test

/** Queued audio plays in priority order; equal priorities keep their arrival order. */
class UnifiedPlaybackSchedulerTest {
    private val started = mutableListOf<String>()
    private val executor = object : UnifiedPlaybackExecutor {
        override fun start(task: UnifiedPlaybackTask, executionToken: Long, callback: UnifiedPlaybackExecutor.Callback) {
            started += task.displayText
        }
        override fun stop(taskId: String, executionToken: Long) = Unit
        override fun setMuted(muted: Boolean) = Unit
    }

    @Test
    fun playsMixedPrioritiesHighestFirst() {
        val scheduler = UnifiedPlaybackScheduler(executor)
        scheduler.enqueue(UnifiedPlaybackTask(taskType = UnifiedTaskType.COLD_SCENE, displayText = "cold1"))
        scheduler.enqueue(UnifiedPlaybackTask(taskType = UnifiedTaskType.COLD_SCENE, displayText = "cold2"))
        scheduler.enqueue(UnifiedPlaybackTask(taskType = UnifiedTaskType.VIEWER_LIKE_AUDIO, displayText = "like"))
        scheduler.enqueue(UnifiedPlaybackTask(taskType = UnifiedTaskType.GENERATED_REPLY_AUDIO, displayText = "reply"))
        scheduler.enqueue(UnifiedPlaybackTask(taskType = UnifiedTaskType.CLOSING_DEAL, displayText = "closing"))
        // The first enqueue already started cold1, because nothing was playing, and four
        // completions start the other four tasks.
        repeat(4) { scheduler.onPlaybackCompleted() }
        // Worked order: cold1 was already playing, then reply, like and closing follow by
        // priority, and cold2 comes last because it is the lower-priority cold-scene item.
        assertEquals(listOf("cold1", "reply", "like", "closing", "cold2"), started)
    }
}
