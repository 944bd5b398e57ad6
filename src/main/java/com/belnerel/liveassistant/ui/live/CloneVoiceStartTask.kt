/*
 * Gets synthesized clone-voice audio for one playback request and hands it to the coordinator's
 * media player. It first claims a prewarmed entry from cloneWarmup and awaits its deferred path.
 * It synthesizes on demand only when no such entry exists. Each failure reports through
 * completeStreamingCurrent with a message and returns. Before playing, it checks under the
 * coordinator lock that both the generation token and the current request still match. It then
 * resets the shared streaming and playback fields and starts the player.
 */
package com.belnerel.liveassistant.ui.live

import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.CloneWarmupState
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.appContext
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.cloneWarmup
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.completeStreamingCurrent
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.current
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.generation
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.lastKnownDurationSeconds
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.lock
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.paused
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.prepared
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.startMediaPlayerLocked
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.streamingDisplayId
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.streamingDisplayScene
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.streamingDisplayText
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.streamingExternal
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.streamingJob
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator.synthesizeCloneAudio
import java.io.File
import kotlinx.coroutines.withTimeoutOrNull

internal class CloneVoiceStartTask(
    private val request: LiveAudioPlaybackRequest,
    private val token: Long,
) {
    /**
     * The token is compared with the coordinator's generation only at the end. A token from an
     * earlier generation means the finished audio file is deleted instead of played.
     */
    suspend fun run() {
        val appCtx = appContext ?: run {
            completeStreamingCurrent(request, token, "播放环境未就绪")
            return
        }
        // The entry is marked CLAIMED before the wait. Afterwards it is removed only while the map
        // still holds this same entry, so a replacement stored meanwhile stays in place.
        val preWarmed = cloneWarmup.get(request.id)
        val warmPath = preWarmed?.let {
            it.state = CloneWarmupState.CLAIMED
            // Waits 15 s for the prewarmed audio, then keeps waiting for it without a limit.
            val warmResult = runCatching { withTimeoutOrNull(15_000L) { it.deferred.await() } ?: it.deferred.await() }
            val path = warmResult.getOrNull()
            cloneWarmup.remove(request.id, it)
            // A failed await, a null result or a blank path all count as failure. The entry's own
            // failure text takes precedence over the exception message, and a fixed message is the
            // last fallback.
            if (path.isNullOrBlank()) {
                val failure = it.failure ?: warmResult.exceptionOrNull()?.message ?: "克隆音色合成失败"
                completeStreamingCurrent(request, token, failure)
                return
            }
            path
        }
        // With no prewarmed entry, audio is synthesized now. A thrown exception and a null result
        // both end the request with an error message.
        val audioPath = warmPath ?: run {
            val outcome = runCatching { synthesizeCloneAudio(appCtx, request) }
            outcome.getOrNull() ?: run {
                val msg = outcome.exceptionOrNull()?.message ?: "克隆音色合成失败"
                completeStreamingCurrent(request, token, msg)
                return
            }
        }
        // Plays only if this request is still the current one; otherwise the synthesized file is discarded.
        synchronized(lock) {
            // Either a generation mismatch or a different current request deletes the file and
            // skips playback.
            if (token != generation) {
                runCatching { File(audioPath).delete() }
                return
            }
            if (current?.id != request.id) {
                runCatching { File(audioPath).delete() }
                return
            }
            // Clears the streaming display fields, pause and prepared flags and the cached
            // duration, so nothing stale carries into the new playback.
            streamingJob = null
            streamingExternal = false
            streamingDisplayText = ""
            streamingDisplayScene = ""
            streamingDisplayId = ""
            paused = false
            prepared = false
            lastKnownDurationSeconds = 0
            // The file is flagged for deletion after play rather than deleted here on success.
            startMediaPlayerLocked(
                request.copy(
                    localAudioPath = audioPath,
                    deleteLocalAudioAfterPlay = true,
                ),
                token,
            )
        }
    }
}
