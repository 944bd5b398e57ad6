/*
 * Runs unified playback tasks by enqueuing each one on GeneratedAudioOutput as a COMMENT_REPLY
 * request whose id combines the task id and execution token. A lock-guarded map from (taskId,
 * token) to request id tracks active runs. Completion and error reach the callback only while that
 * entry still exists, so a stopped run reports neither. stop removes the entry before cancelling
 * the output request.
 */
package com.belnerel.liveassistant.domain.audio

import android.content.Context
import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask

/** 直播配置任务执行器，使用生成音频输出播放任务。 */
class LiveAudioPlaybackExecutor private constructor(
    private val output: GeneratedAudioOutput
) : UnifiedPlaybackExecutor {

    constructor(context: Context) : this(CoordinatorGeneratedAudioOutput(context))

    override val advanceWhileMuted: Boolean = true
    private val lock = Any()
    private val requests = mutableMapOf<Key, String>()

    companion object {
        fun forTest(output: GeneratedAudioOutput): LiveAudioPlaybackExecutor =
            LiveAudioPlaybackExecutor(output)
    }

    override fun start(
        task: UnifiedPlaybackTask,
        executionToken: Long,
        callback: UnifiedPlaybackExecutor.Callback
    ) {
        val key = Key(task.taskId, executionToken)
        val requestId = "generated_${task.taskId}_$executionToken"
        // Registered before enqueue, so a callback fired during enqueue already finds its entry.
        synchronized(lock) { requests[key] = requestId }
        output.enqueue(
            LiveAudioPlaybackRequest(
                id = requestId,
                sceneType = LiveAudioSceneType.COMMENT_REPLY,
                configId = task.configId,
                text = task.displayText,
                localAudioPath = task.localFilePath,
                onStarted = { callback.onStarted() },
                onCompleted = {
                    if (removeIfCurrent(key, requestId)) callback.onCompleted()
                },
                onError = { reason ->
                    if (removeIfCurrent(key, requestId)) {
                        callback.onFailed(reason)
                    }
                }
            )
        )
    }

    override fun stop(taskId: String, executionToken: Long) {
        val requestId = synchronized(lock) {
            requests.remove(Key(taskId, executionToken))
        } ?: return
        output.cancel(requestId)
    }

    override fun setMuted(muted: Boolean) = output.setMuted(muted)

    /**
     * Succeeds at most once per registration, so completion or failure is reported once and never
     * after stop removed the entry.
     */
    private fun removeIfCurrent(key: Key, requestId: String): Boolean = synchronized(lock) {
        if (requests[key] != requestId) return@synchronized false
        requests.remove(key)
        true
    }

    private data class Key(val taskId: String, val token: Long)
}
