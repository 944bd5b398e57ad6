/*
 * Contract for the component that plays tasks. It reports each start's outcome through Callback,
 * and stop names the run by task id plus execution token.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask

interface UnifiedPlaybackExecutor {
    fun start(task: UnifiedPlaybackTask, executionToken: Long, callback: Callback)

    fun stop(taskId: String, executionToken: Long)

    fun setMuted(muted: Boolean)

    /** 静音时是否仍推进播放；默认false。 */
    val advanceWhileMuted: Boolean get() = false

    interface Callback {
        fun onStarted()

        fun onCompleted()

        fun onFailed(reason: String)

        fun onCancelled(reason: String)
    }
}
