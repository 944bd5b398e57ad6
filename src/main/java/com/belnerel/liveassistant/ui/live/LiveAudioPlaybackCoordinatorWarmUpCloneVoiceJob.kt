/*
 * Synthesizes one clone-voice request ahead of its turn and always completes the deferred, with
 * the file path or with null, so a waiter never hangs. A failure other than cancellation is stored
 * on the task. If the request was dropped meanwhile, the file is deleted.
 */
package com.belnerel.liveassistant.ui.live

import android.content.Context
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

internal suspend fun warmUpCloneVoiceJob(
    ctx: Context,
    request: LiveAudioPlaybackRequest,
    task: LiveAudioPlaybackCoordinator.CloneWarmupTask,
    deferred: CompletableDeferred<String?>,
) {
    var path: String? = null
    try {
        path = LiveAudioPlaybackCoordinator.synthesizeCloneAudio(ctx, request)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine ends as cancelled; the finally block still
        // completes the deferred, with null.
        throw e
    } catch (t: Throwable) {
        task.setFailure(t.message ?: t::class.java.simpleName)
    } finally {
        if (!deferred.isCompleted) deferred.complete(path)
        // A dropped warm-up leaves no use for the synthesized file.
        if (task.state == LiveAudioPlaybackCoordinator.CloneWarmupState.DROPPED) {
            path?.takeIf { it.isNotBlank() }?.let { runCatching { File(it).delete() } }
        }
    }
}
