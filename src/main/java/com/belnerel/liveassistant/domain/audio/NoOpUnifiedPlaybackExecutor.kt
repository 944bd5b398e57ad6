/*
 * Stateless UnifiedPlaybackExecutor whose start, stop and setMuted all return Unit at once, so
 * start never invokes the callback it receives.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask

object NoOpUnifiedPlaybackExecutor : UnifiedPlaybackExecutor {

    override fun start(
        task: UnifiedPlaybackTask,
        executionToken: Long,
        callback: UnifiedPlaybackExecutor.Callback
    ) = Unit

    override fun stop(taskId: String, executionToken: Long) = Unit

    override fun setMuted(muted: Boolean) = Unit
}
