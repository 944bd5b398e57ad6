/*
 * Routes all live audio through one queue guarded by a single lock. enqueue runs the admission,
 * promo-cap and interactive-slot policies and then calls pumpLocked. pumpLocked either starts the
 * best ready request or lets a ready request take over interruptible cold audio. startLocked plays
 * a local file through MediaPlayer or launches a streaming task. Each start and stop bumps
 * generation, and player, stream and timer callbacks carry the token they began with, so stale
 * ones do nothing. Request callbacks are gathered while the lock is held and run by locked after
 * release.
 */
package com.belnerel.liveassistant.ui.live

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.domain.audio.ColdFillAdmission
import com.belnerel.liveassistant.domain.audio.ColdInterruptLiveConfig
import com.belnerel.liveassistant.domain.audio.DirectorPlaybackPolicyEngine
import com.belnerel.liveassistant.domain.audio.HighFlowSlotPolicy
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import com.belnerel.liveassistant.domain.audio.LiveTtsStreamPlayer
import com.belnerel.liveassistant.domain.audio.ScheduledPlaybackOrdering
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * True only when there is a request, a player and a finished prepare, so a stream or a player
 * still preparing reports position 0.
 */
internal fun canQueryMediaPlayerState(
    hasRequest: Boolean,
    hasPlayer: Boolean,
    prepared: Boolean,
): Boolean = hasRequest && hasPlayer && prepared

/**
 * The one queue and player of live audio. Requests wait in [pending] until ready; one plays at a
 * time, a local file through MediaPlayer, anything else as streamed TTS (cloned voices are
 * synthesized to a file first). Request callbacks run after the lock is left.
 */
object LiveAudioPlaybackCoordinator {
    /**
     * An all-default instance means nothing is active; positions and durations are whole seconds.
     */
    data class PlaybackSnapshot(
        val requestId: String = "",
        val sceneType: String = "",
        val text: String = "",
        val localAudioPath: String = "",
        val hasActiveRequest: Boolean = false,
        val isPreparing: Boolean = false,
        val isPlaying: Boolean = false,
        val isPaused: Boolean = false,
        val positionSeconds: Int = 0,
        val durationSeconds: Int = 0,
    )

    /**
     * readyPendingCount counts requests whose notBeforeAt has passed; nextWaitMs is the gap to the
     * earliest later one, or 0 when none is waiting.
     */
    data class QueueWaitSnapshot(val readyPendingCount: Int, val nextWaitMs: Long)

    /**
     * RUNNING lasts until the request is dropped or claimed; DROPPED tells the warm-up job to
     * delete the file it produced.
     */
    enum class CloneWarmupState { RUNNING, CLAIMED, DROPPED }

    /** A clone-voice synthesis started at enqueue time, claimed when its request comes up. */
    class CloneWarmupTask(val deferred: CompletableDeferred<String?>) {
        /**
         * Volatile because it is written under the lock but read by the warm-up coroutine on an IO
         * thread.
         */
        @Volatile var state: CloneWarmupState = CloneWarmupState.RUNNING
        /**
         * Set by the warm-up job when synthesis throws; null means no failure was recorded.
         */
        @Volatile private var failureMessage: String? = null
        val failure: String? get() = failureMessage
        fun setFailure(message: String) {
            failureMessage = message
        }
    }

    /** A time report that has waited this long displaces a boostable scene. */
    private const val TIME_REPORT_BOOST_MS = 15_000L

    /**
     * Guards every mutable field here and the pending list; use locked rather than synchronized
     * when a request callback may be queued.
     */
    internal val lock = Any()
    /**
     * Stays null until configure runs; until then clone detection returns false and no warm-up
     * starts.
     */
    internal var appContext: Context? = null
    /**
     * A concurrent map, because the warm-up coroutine reads its task outside the lock; an entry is
     * removed when its request is aborted.
     */
    internal val cloneWarmup = ConcurrentHashMap<String, CloneWarmupTask>()
    internal var current: LiveAudioPlaybackRequest? = null
    /**
     * Incremented on every start and stop; asynchronous listeners compare the token they captured
     * with this value and ignore the event once it has moved on.
     */
    internal var generation: Long = 0L
    internal var paused = false
    internal var prepared = false
    internal var lastKnownDurationSeconds = 0
    internal var streamingJob: Job? = null
    /**
     * Set once a non-clone stream reports it has started; snapshot then counts the request as
     * playing even though it has no prepared player.
     */
    internal var streamingExternal = false
    /**
     * These three describe the stream whose id is streamingDisplayId, and they count only while
     * that id is the current request.
     */
    internal var streamingDisplayText = ""
    internal var streamingDisplayScene = ""
    internal var streamingDisplayId = ""

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the wake timer or the other
     * playback jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Requests are not kept sorted; pickReady chooses the one to play, and a requeued request is
     * put back at index 0.
     */
    private val pending = mutableListOf<LiveAudioPlaybackRequest>()
    private val policyEngine = DirectorPlaybackPolicyEngine()
    /**
     * Filled only while the lock is held and emptied by locked, so callbacks never run inside the
     * lock.
     */
    private val callbacks = mutableListOf<() -> Unit>()
    private var player: MediaPlayer? = null
    private var wakeJob: Job? = null
    /**
     * While set, pumpLocked neither starts a request nor lets one take over.
     */
    private var adminHold = false
    private var volumePercent = 100
    private var muted = false
    /**
     * Null means defaultSpeed applies; either value is multiplied by the request's own
     * playbackSpeed.
     */
    private var immediateSpeed: Float? = null
    private var defaultSpeed = 1f
    private var coldInterruptOverrides: Map<String, Boolean> = emptyMap()
    private var lastCompletedScene: LiveAudioSceneType? = null
    /**
     * Time in epoch milliseconds when the player last became idle; 0 while a request is active.
     */
    private var idleSince = 0L

    fun configure(context: Context) {
        // Keeps only the application context, so no Activity stays referenced by this singleton.
        synchronized(lock) { appContext = context.applicationContext }
    }

    fun enqueue(request: LiveAudioPlaybackRequest) {
        locked {
            val now = System.currentTimeMillis()
            // A request is refused, and only its onAborted fires, if it has already expired or its
            // id is already queued or playing. expiresAt 0 means it never expires, and expiresAt
            // 5000 at now 6000 counts as expired.
            if (request.expiresAt in 1 until now || pending.any { it.id == request.id } || current?.id == request.id) {
                request.onAborted?.let { callbacks += it }
                return@locked
            }
            // The engine may push notBeforeAt later and name queued requests to drop; those are
            // aborted before the new one is placed.
            val admission = policyEngine.admit(request.snap(), current?.snap(), pending.map { it.snap() }, now)
            admission.droppedPendingIds.forEach { id -> pending.firstOrNull { it.id == id }?.let { abortPendingLocked(it) } }
            // A positive enqueuedAt from the caller is kept; notBeforeAt takes the later of the
            // caller's value and the admission's value.
            var incoming = request.copy(
                enqueuedAt = request.enqueuedAt.takeIf { it > 0L } ?: now,
                notBeforeAt = maxOf(request.notBeforeAt, admission.notBeforeAt),
            )
            val capped = ScheduledPlaybackOrdering.applyPromoCap(pending, incoming)
            // The promo cap may displace a queued request in favour of the incoming one; the
            // displaced request is aborted.
            capped.replaced?.let { abortPendingLocked(it) }
            incoming = capped.incoming
            val plan = HighFlowSlotPolicy.planInteractiveSlot(pending, incoming)
            if (plan.decision == HighFlowSlotPolicy.Decision.DROP_NEW) {
                request.onAborted?.let { callbacks += it }
                return@locked
            }
            plan.replaced?.let { replaced ->
                abortCallbacksLocked(replaced)
                incoming = incoming.copy(
                    notBeforeAt = ScheduledPlaybackOrdering.anchorWelcomeReplacement(incoming.sceneType, incoming.notBeforeAt, replaced),
                )
            }
            pending.clear()
            // The plan's list becomes the queue, with its entry for the incoming request swapped
            // for the adjusted copy.
            pending += plan.newPending.map { if (it.id == incoming.id) incoming else it }
            request.onQueued?.let { callbacks += it }
            // Synthesis starts now, so a cloned voice can be ready by the time its turn comes.
            startCloneWarmupLocked(incoming)
            pumpLocked()
        }
    }

    fun snapshot(): PlaybackSnapshot = synchronized(lock) {
        val request = current ?: return PlaybackSnapshot()
        val streaming = streamingDisplayId == request.id
        // Passes true for the request, since a null current has already returned an empty
        // snapshot.
        val canQuery = canQueryMediaPlayerState(true, player != null, prepared)
        PlaybackSnapshot(
            requestId = request.id,
            sceneType = if (streaming) streamingDisplayScene else request.sceneType.name,
            text = if (streaming) streamingDisplayText else request.text,
            localAudioPath = request.localAudioPath,
            hasActiveRequest = true,
            isPreparing = !prepared && !streamingExternal,
            isPlaying = !paused && (prepared || streamingExternal),
            isPaused = paused,
            positionSeconds = if (canQuery) runCatching { player!!.currentPosition / 1000 }.getOrDefault(0) else 0,
            durationSeconds = lastKnownDurationSeconds,
        )
    }

    fun setOutputLevel(volumePercent: Int, muted: Boolean) {
        synchronized(lock) {
            // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0.
            this.volumePercent = volumePercent.coerceIn(0, 100)
            this.muted = muted
            applyVolumeLocked()
        }
    }

    fun setMuted(muted: Boolean) {
        synchronized(lock) {
            this.muted = muted
            applyVolumeLocked()
        }
    }

    /** Overrides the speed of every request from now on, the one playing included. */
    fun setPlaybackSpeedImmediate(speed: Float) {
        synchronized(lock) {
            immediateSpeed = speed
            // Params are pushed only to a playing player, because setting PlaybackParams on a
            // paused MediaPlayer resumes it; resumeCurrent applies them on resume.
            if (prepared && !paused) applyParamsLocked()
        }
    }

    /** The speed used while no immediate speed has been set. */
    fun setDefaultPlaybackSpeed(speed: Float) {
        synchronized(lock) {
            defaultSpeed = speed
            // While an immediate speed is set, it wins and the new default waits until it is
            // cleared.
            if (prepared && !paused && immediateSpeed == null) applyParamsLocked()
        }
    }

    fun clearPendingScene(scene: LiveAudioSceneType) {
        // Only queued requests of that scene are aborted; the request that is playing keeps going.
        locked { pending.filter { it.sceneType == scene }.forEach { abortPendingLocked(it) } }
    }

    fun pendingCountFor(scene: LiveAudioSceneType): Int = synchronized(lock) { pending.count { it.sceneType == scene } }

    /** Up to [limit] pending requests, highest priority first. */
    fun peekPending(limit: Int): List<LiveAudioPlaybackRequest> = synchronized(lock) {
        pending.sortedWith(EnqueuedAtTieBreaker(ScenePriorityDescending())).take(limit)
    }

    fun queuedCount(): Int = synchronized(lock) { pending.size }

    fun queueWaitSnapshot(): QueueWaitSnapshot = synchronized(lock) {
        val now = System.currentTimeMillis()
        QueueWaitSnapshot(
            readyPendingCount = pending.count { it.notBeforeAt <= now },
            nextWaitMs = pending.filter { it.notBeforeAt > now }.minOfOrNull { it.notBeforeAt - now } ?: 0L,
        )
    }

    fun hasReadyPendingOtherThan(scene: LiveAudioSceneType): Boolean = synchronized(lock) {
        ColdFillAdmission.hasReadyPendingOtherThan(scene, pending, System.currentTimeMillis())
    }

    fun hasReadyPromoBlockingInteractive(): Boolean = synchronized(lock) {
        ScheduledPlaybackOrdering.hasReadyPromoBlockingInteractive(pending, System.currentTimeMillis())
    }

    fun currentSceneType(): LiveAudioSceneType? = synchronized(lock) { current?.sceneType }

    fun lastCompletedSceneType(): LiveAudioSceneType? = synchronized(lock) { lastCompletedScene }

    /** When the player last fell silent; 0 while something plays or a ready request waits. */
    fun idleSinceMs(): Long = synchronized(lock) {
        val now = System.currentTimeMillis()
        if (current != null || pending.any { it.notBeforeAt <= now }) 0L else idleSince
    }

    fun currentDurationSeconds(): Int = synchronized(lock) { lastKnownDurationSeconds }

    /** Pauses a playing local file; streamed speech cannot pause. */
    fun pauseCurrent(): Boolean = synchronized(lock) {
        val mp = player
        if (current == null || mp == null || !prepared || paused) return false
        // paused is set only if pause() did not throw; if it did, the call returns false and the
        // state is unchanged.
        runCatching { mp.pause() }.isSuccess.also { if (it) paused = true }
    }

    fun resumeCurrent(): Boolean = synchronized(lock) {
        val mp = player
        if (current == null || mp == null || !prepared || !paused) return false
        runCatching { mp.start() }.isSuccess.also {
            if (it) {
                paused = false
                // Params are applied again because speed changes made while paused were skipped.
                applyParamsLocked()
            }
        }
    }

    /** Ends what plays and drops everything queued; each request is told it was aborted. */
    fun stopAndClear() {
        locked {
            adminHold = false
            // The list is copied first, because abortPendingLocked removes entries while this
            // loops.
            pending.toList().forEach { abortPendingLocked(it) }
            current?.let { request ->
                stopCurrentLocked()
                abortCallbacksLocked(request)
            }
            // Resetting the engine clears its admission history; the pump that follows only
            // records idleSince, since nothing is queued.
            policyEngine.reset()
            pumpLocked()
        }
    }

    /** A null id matches no request. */
    fun cancel(requestId: String?): Boolean {
        var found = false
        // found is written inside locked, which is inline, so the result reflects what happened
        // under the lock.
        if (requestId == null) return false
        locked {
            pending.firstOrNull { it.id == requestId }?.let {
                abortPendingLocked(it)
                found = true
            }
            val request = current
            if (request?.id == requestId) {
                stopCurrentLocked()
                abortCallbacksLocked(request)
                found = true
                // The queue is pumped only when the current request was stopped; removing a queued
                // entry leaves playback as it was.
                pumpLocked()
            }
        }
        return found
    }

    /**
     * Holds the queue for an admin instruction: what plays is stopped and queued again, and
     * nothing starts until [interruptWithAdminBroadcast] or [releaseAdminHold].
     */
    fun interruptForAdminInstruction() {
        locked {
            adminHold = true
            // The stopped request goes back to the head of the queue and fires no callback.
            // pumpLocked is not called, so nothing new starts.
            requeueCurrentLocked()
        }
    }

    /** Plays [request] at once, ahead of everything; the queue resumes when it ends. */
    fun interruptWithAdminBroadcast(request: LiveAudioPlaybackRequest) {
        locked {
            adminHold = false
            requeueCurrentLocked()
            // The queue, including the request just requeued, is re-sorted before the broadcast
            // starts.
            pending.sortWith(EnqueuedAtTieBreaker(AdminInterruptPriorityDescending()))
            // The broadcast skips admission, the duplicate check and the pending list, and starts
            // directly.
            startLocked(request.copy(enqueuedAt = System.currentTimeMillis()))
        }
    }

    fun releaseAdminHold() {
        locked {
            adminHold = false
            pumpLocked()
        }
    }

    /** Per config id: whether its cold-scene audio may be cut by other scenes. */
    fun setColdInterruptOverrides(overrides: Map<String, Boolean>) {
        locked {
            coldInterruptOverrides = overrides
            // The queue is pumped because new overrides can make the current cold audio open to
            // takeover.
            pumpLocked()
        }
    }

    /** Ends the streamed request behind [token]; a null [error] means it played to the end. */
    internal fun completeStreamingCurrent(request: LiveAudioPlaybackRequest, token: Long, error: String?) {
        locked {
            // A changed token or a different current means the stream has already been stopped or
            // replaced, so its result is ignored.
            if (token != generation || current?.id != request.id) return@locked
            finishCurrentLocked(error)
        }
    }

    /** Synthesizes the request's text in its cloned voice into a WAV file and returns its path. */
    internal suspend fun synthesizeCloneAudio(ctx: Context, request: LiveAudioPlaybackRequest): String? =
        LiveTtsStreamPlayer.synthesizeToWav(
            baseUrl = request.streamBaseUrl,
            token = request.streamToken,
            voiceId = request.streamVoice,
            text = request.text,
            scene = request.streamScene.ifBlank { request.sceneType.name },
            speed = request.streamSpeed,
            pitch = request.playbackPitch,
            requestId = request.id,
            target = File(File(ctx.cacheDir, "clone_tts"), "${request.id.hashCode().toUInt()}_${System.nanoTime()}.wav"),
        )

    internal fun startMediaPlayerLocked(request: LiveAudioPlaybackRequest, token: Long) {
        // current and player are set before anything that can throw, so the catch below can finish
        // the request.
        current = request
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            mp.setDataSource(request.localAudioPath)
            // Every listener goes through locked and checks its token, so events from a released
            // or replaced player do nothing.
            mp.setOnPreparedListener { locked { onPreparedLocked(it, token) } }
            mp.setOnCompletionListener { locked { if (token == generation) finishCurrentLocked(null) } }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener { _, what, extra ->
                locked { if (token == generation) finishCurrentLocked("播放失败($what/$extra)") }
                true
            }
            // Volume is set before prepareAsync, so the first sound plays at the chosen level.
            applyVolumeLocked()
            mp.prepareAsync()
        } catch (t: Throwable) {
            // Ends on the next turn, so callers holding the lock never run request callbacks.
            scope.launch { locked { if (token == generation) finishCurrentLocked(t.message ?: "播放失败") } }
        }
    }

    private fun onPreparedLocked(mp: MediaPlayer, token: Long) {
        // The identity check also rejects a prepare event from a player that has since been
        // replaced.
        if (token != generation || player !== mp) return
        prepared = true
        // The duration is rounded up and a negative value is treated as 0: 2,001 ms gives 3 and -1
        // gives 0.
        lastKnownDurationSeconds = (mp.duration.coerceAtLeast(0) + 999) / 1000
        mp.start()
        applyParamsLocked()
        current?.onStarted?.let { callbacks += it }
    }

    /** Starts the best ready request, or cuts interruptible cold audio for a higher one. */
    private fun pumpLocked() {
        val now = System.currentTimeMillis()
        // Expired requests are purged on every pump, including the one run by the wake timer.
        pending.filter { it.expiresAt in 1 until now }.forEach { abortPendingLocked(it) }
        val playing = current
        if (adminHold) {
            // Held: nothing starts.
        } else if (playing != null) {
            // The override is applied to a copy, so current keeps its own policy.
            val effective = playing.copy(runtimePolicy = ColdInterruptLiveConfig.effectivePolicy(playing, coldInterruptOverrides))
            // On takeover the playing request is aborted, with onAborted firing, and the chosen
            // request leaves the queue and starts.
            ColdFillAdmission.readyIncomingToTakeOverCold(effective, pending, now)?.let { takeover ->
                stopCurrentLocked()
                abortCallbacksLocked(playing)
                pending.remove(takeover)
                startLocked(takeover)
            }
        } else {
            ScheduledPlaybackOrdering.pickReady(pending, now, TIME_REPORT_BOOST_MS)?.let { next ->
                pending.remove(next)
                startLocked(next)
            }
        }
        // idleSince is stamped only on the first idle pump, so it keeps the moment playback
        // stopped; startLocked resets it to 0.
        if (current == null && idleSince == 0L) idleSince = now
        // Wakes when the next waiting request becomes ready.
        val wakeAt = pending.filter { it.notBeforeAt > now }.minOfOrNull { it.notBeforeAt } ?: return
        // Only one timer is kept; its later pump runs through locked, so callbacks it queues still
        // run.
        wakeJob?.cancel()
        wakeJob = scope.launch {
            delay(wakeAt - now)
            locked { pumpLocked() }
        }
    }

    private fun startLocked(request: LiveAudioPlaybackRequest) {
        // The new token makes every listener and stream from the previous start stale.
        generation += 1
        val token = generation
        current = request
        paused = false
        prepared = false
        lastKnownDurationSeconds = 0
        idleSince = 0L
        policyEngine.markStarted(request.snap(), System.currentTimeMillis())
        when {
            // A local file takes precedence when a request has both a file path and streaming set.
            request.localAudioPath.isNotBlank() -> startMediaPlayerLocked(request, token)
            request.isStreaming -> {
                streamingDisplayText = request.text
                streamingDisplayScene = request.sceneType.name
                streamingDisplayId = request.id
                val task = if (isCloneVoice(request)) {
                    CloneVoiceStartTask(request, token)::run
                } else {
                    // The flag makes onStarted fire at most once, and never after the token has
                    // changed.
                    var started = false
                    StreamingPlaybackTask(request, {
                        locked {
                            if (token == generation && !started) {
                                started = true
                                streamingExternal = true
                                request.onStarted?.let { callbacks += it }
                            }
                        }
                    }, token)::run
                }
                // The job is stored so that stopCurrentLocked can cancel it.
                streamingJob = scope.launch { task() }
            }
            else -> finishCurrentLocked("没有可播放的音频")
        }
    }

    private fun finishCurrentLocked(error: String?) {
        val request = current ?: return
        // Stopping first clears current, so the pump at the end can start the next request.
        stopCurrentLocked()
        lastCompletedScene = request.sceneType
        policyEngine.markCompleted(
            request.snap(),
            pending.any { it.configId == request.configId && it.runtimePolicy?.moduleKey == request.runtimePolicy?.moduleKey },
            System.currentTimeMillis(),
        )
        if (request.deleteLocalAudioAfterPlay && request.localAudioPath.isNotBlank()) {
            runCatching { File(request.localAudioPath).delete() }
        }
        // A null error queues onCompleted; otherwise onError is queued with the error message.
        if (error == null) {
            request.onCompleted?.let { callbacks += it }
        } else {
            request.onError?.let { callbacks += { it(error) } }
        }
        pumpLocked()
    }

    /** Releases the player or stream of the current request; no callback is queued here. */
    private fun stopCurrentLocked() {
        // Bumping generation first stops the old listeners and stream callbacks from acting on the
        // next request.
        generation += 1
        // stop and release each run in their own runCatching, so release still happens when stop
        // throws on an unprepared player.
        player?.let { mp -> runCatching { mp.stop() }; runCatching { mp.release() } }
        player = null
        // Cancelling the job ends the stream and closes its output.
        streamingJob?.cancel()
        streamingJob = null
        streamingExternal = false
        streamingDisplayText = ""
        streamingDisplayScene = ""
        streamingDisplayId = ""
        current = null
        paused = false
        prepared = false
        lastKnownDurationSeconds = 0
    }

    private fun requeueCurrentLocked() {
        val request = current ?: return
        stopCurrentLocked()
        // The request keeps its id and callbacks and restarts from the beginning when picked
        // again.
        pending.add(0, request)
    }

    private fun abortPendingLocked(request: LiveAudioPlaybackRequest) {
        pending.remove(request)
        abortCallbacksLocked(request)
    }

    private fun abortCallbacksLocked(request: LiveAudioPlaybackRequest) {
        // If synthesis has already finished, its file is deleted here; otherwise the warm-up job
        // deletes it when it sees DROPPED.
        cloneWarmup.remove(request.id)?.let { task ->
            task.state = CloneWarmupState.DROPPED
            if (task.deferred.isCompleted) {
                runCatching { task.deferred.getCompleted()?.let { File(it).delete() } }
            }
        }
        if (request.deleteLocalAudioAfterPlay && request.localAudioPath.isNotBlank()) {
            runCatching { File(request.localAudioPath).delete() }
        }
        request.onAborted?.let { callbacks += it }
    }

    private fun startCloneWarmupLocked(request: LiveAudioPlaybackRequest) {
        val ctx = appContext ?: return
        // There is at most one warm-up per request id; without a context nothing starts.
        if (!isCloneVoice(request) || cloneWarmup.containsKey(request.id)) return
        val deferred = CompletableDeferred<String?>()
        val task = CloneWarmupTask(deferred)
        cloneWarmup[request.id] = task
        scope.launch { warmUpCloneVoiceJob(ctx, request, task, deferred) }
    }

    private fun isCloneVoice(request: LiveAudioPlaybackRequest): Boolean {
        val ctx = appContext ?: return false
        // The stored cloned-voice list is read on every call.
        return request.isStreaming && request.streamVoice.isNotBlank() &&
            ClonedVoiceStore(ctx).list().any { it.voiceId == request.streamVoice }
    }

    private fun applyVolumeLocked() {
        // Example: volume 80 with playbackVolume 0.5 gives 0.4; muted gives 0. The same level also
        // goes to the stream player.
        val level = if (muted) 0f else volumePercent / 100f * (current?.playbackVolume ?: 1f)
        player?.let { runCatching { it.setVolume(level, level) } }
        LiveTtsStreamPlayer.setVolume(level)
    }

    private fun applyParamsLocked() {
        val mp = player ?: return
        val request = current ?: return
        // Example: no immediate speed, a default of 1.5 and a request speed of 1.5 give 2.25,
        // clamped to 2.0; pitch is clamped to the same range.
        val speed = ((immediateSpeed ?: defaultSpeed) * request.playbackSpeed).coerceIn(0.5f, 2.0f)
        runCatching {
            mp.playbackParams = PlaybackParams().setSpeed(speed).setPitch(request.playbackPitch.coerceIn(0.5f, 2.0f))
        }
    }

    private fun LiveAudioPlaybackRequest.snap() = DirectorPlaybackPolicyEngine.RequestSnapshot(id, sceneType, configId, runtimePolicy)

    /** Runs [block] under the lock, then the request callbacks it queued, outside the lock. */
    private inline fun locked(block: () -> Unit) {
        val ready: List<() -> Unit>
        synchronized(lock) {
            block()
            // The callbacks are copied and cleared inside the lock, so each queued callback runs
            // exactly once.
            ready = callbacks.toList()
            callbacks.clear()
        }
        // Each callback runs in runCatching, so one that throws does not stop the rest.
        ready.forEach { runCatching { it() } }
    }
}
