/*
 * Wires up playback of a session's generated audio. It builds one scheduler on the given executor,
 * attaches an observer that records task progress into the playback store, and adds a sink that
 * feeds tasks into that scheduler. Each bridge() call returns a new bridge that shares the stores,
 * validity checker, sink and clock, so all bridges submit into this one scheduler. Stopping a
 * session follows a fixed order: halt the scheduler, mark the playback store and the session audio
 * store invalid, and only then delete the session's files through the cleaner.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.data.local.GeneratedAudioPlaybackStore
import com.belnerel.liveassistant.data.local.SessionGeneratedAudioStore
import java.io.File

/** 组装会话级生成音频播放运行组件。 */
class SessionGeneratedAudioPlaybackRuntime(
    private val sessionAudioStore: SessionGeneratedAudioStore,
    private val playbackStore: GeneratedAudioPlaybackStore,
    private val validityChecker: LiveSessionValidityChecker,
    private val filesDir: File,
    executor: UnifiedPlaybackExecutor = NoOpUnifiedPlaybackExecutor,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    val scheduler: UnifiedPlaybackScheduler =
        UnifiedPlaybackScheduler(executor, now).also { scheduler ->
            scheduler.addObserver(GeneratedAudioPlaybackSchedulerObserver(playbackStore, now))
        }

    val taskSink: GeneratedAudioPlaybackTaskSink =
        UnifiedPlaybackSchedulerGeneratedAudioSink(scheduler)

    private val cleaner = SessionGeneratedAudioFileCleaner(sessionAudioStore, filesDir)

    fun bridge(): SessionGeneratedAudioPlaybackBridge =
        SessionGeneratedAudioPlaybackBridge(
            sessionGeneratedAudioStore = sessionAudioStore,
            playbackStore = playbackStore,
            liveSessionValidityChecker = validityChecker,
            taskSink = taskSink,
            filesDir = filesDir,
            now = now,
        )

    fun stopSession(liveSessionId: String): SessionGeneratedAudioFileCleaner.Result {
        scheduler.stopSession(liveSessionId)
        playbackStore.invalidateSession(liveSessionId, now())
        sessionAudioStore.invalidateSession(liveSessionId)
        return cleaner.cleanupSession(liveSessionId)
    }

    fun cleanupExpiredTemporaryAudio(): SessionGeneratedAudioFileCleaner.Result =
        cleaner.cleanupExpired(now())
}
