/*
 * Runs the live-comment pipeline for one broadcast session as a process-wide singleton.
 * acquireAndReportStart takes a director lease from the backend and records a session id. start
 * then launches a heartbeat loop and a poll loop on a private IO scope, plus an optional
 * phone-side direct source that feeds a queue. Each poll merges that queue with events from either
 * the own collector server or the cloud integration endpoint, drops ids already seen, and routes
 * comments and other events into ttsAndPlay, which synthesizes on the backend and enqueues
 * playback. stop tears the scope down and hands lease snapshots to detached scopes for offline
 * reporting and state cleanup.
 */
package com.belnerel.liveassistant.domain.live

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.belnerel.liveassistant.collector.douyin.DouyinDirectSource
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorSyncStateStore
import com.belnerel.liveassistant.data.local.PendingAck
import com.belnerel.liveassistant.data.local.PendingStopAck
import com.belnerel.liveassistant.data.local.clearAdminAckIfMatches
import com.belnerel.liveassistant.data.local.clearStateIfSameSession
import com.belnerel.liveassistant.data.local.clearStopAckIfMatches
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossBackendHttpException
import com.belnerel.liveassistant.domain.audio.DirectorPlaybackPolicy
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import com.belnerel.liveassistant.collector.douyin.DouyinLiveEvent
import com.belnerel.liveassistant.data.local.DeviceCredentialStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorSyncState
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.KnowledgeBaseStore
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.data.local.LiveCommentEventStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.data.local.PendingAckStore
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.LiveCommentConnectorClient
import com.belnerel.liveassistant.data.remote.responseCodeAfter
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveAudioRequest
import com.belnerel.liveassistant.domain.audio.directorModuleKeyOrNull
import com.belnerel.liveassistant.domain.audio.toRuntimePlaybackPolicy
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import com.belnerel.liveassistant.ui.live.SoftwareDirectorPlaybackRuntime
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionExecutionCoordinator
import com.belnerel.liveassistant.ui.live.stopLiveAudio
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Captures everything needed to resend a collector ack later, so a retry targets the same server,
 * room and config even if the settings change in between. A blank collector token falls back to
 * the access token; e.g. collectorToken "" with accessToken "abc" stores "abc".
 */
internal fun buildOwnServerPendingAck(
    pollSettings: LiveCommentConnectorSettings,
    lastEventId: String
): PendingAck {
    return PendingAck(
        source = "own",
        configId = pollSettings.configId,
        lastEventId = lastEventId,
        serverUrl = pollSettings.serverUrl,
        collectorToken = pollSettings.collectorToken.ifBlank { pollSettings.accessToken },
        liveRoomId = pollSettings.liveRoomId
    )
}

/**
 * Rebuilds connector settings for retrying a saved ack: the saved config, server, room and
 * collector token replace the current ones, and accessToken is emptied so the copy carries only
 * the saved credential.
 */
internal fun buildOwnServerAckRetrySettings(
    current: LiveCommentConnectorSettings,
    pending: PendingAck
): LiveCommentConnectorSettings {
    return current.copy(
        configId = pending.configId,
        serverUrl = pending.serverUrl,
        liveRoomId = pending.liveRoomId,
        collectorToken = pending.collectorToken,
        accessToken = ""
    )
}

/**
 * 直播弹幕管线：开播时取导播租约并心跳，轮询本场评论（云端 /integration/events 或自有采集服务器，
 * 另可手机直采），交给 [LiveCommentIngestor] 决策后合成播报，并向后台汇报导播事件。
 */
object DanmakuPollingManager {
    /**
     * Only STARTED and DEGRADED_NO_LEASE go on to record the session and report start; CONFLICT,
     * UPGRADE_REQUIRED and FAILED return before the session id is set.
     */
    enum class DirectorStartOutcome { STARTED, DEGRADED_NO_LEASE, CONFLICT, UPGRADE_REQUIRED, FAILED }

    /** ttsAndPlay 的结果：ok 时 requestId 是入队的播放请求。 */
    data class SpeakOutcome(val ok: Boolean, val requestId: String = "", val text: String = "", val message: String = "")

    /**
     * Written by start and stop; both background loops check it on every iteration and exit once
     * it turns false.
     */
    internal val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()
    /**
     * Number of fresh, previously unseen events of any type handled since the last start, which
     * resets it to zero.
     */
    private val _totalCount = MutableStateFlow(0)
    val totalCount: StateFlow<Int> = _totalCount.asStateFlow()
    /**
     * Latest status line, overwritten by polling, replies, event announcements, lease loss and
     * direct-source status, so it holds only the most recent outcome.
     */
    internal val _lastMessage = MutableStateFlow("")
    val lastMessage: StateFlow<String> = _lastMessage.asStateFlow()
    /**
     * The one-slot buffer lets tryEmit succeed without suspending while a collector is busy; with
     * no collector the signal is not replayed later.
     */
    private val _upgradeRequired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val upgradeRequired: SharedFlow<Unit> = _upgradeRequired.asSharedFlow()

    /**
     * Cooldown and in-flight gate for event-module announcements: handleEvent consults it, the
     * callbacks in speakEventModuleOutcome update it, and stop resets it.
     */
    val modulePlaybackGate = ModulePlaybackGate()
    /** 连续空轮询后拉长间隔（省电档），定时播报随之暂停。 */
    @Volatile var isEcoMode: Boolean = false
    /**
     * Set by startDirectSource and stopped by stop; held here so stop can reach a source whose
     * start call is still blocking.
     */
    @Volatile var directSource: DouyinDirectSource? = null
    /**
     * Decides in pollOnce whether cloud comment copies are spoken; raised only by a
     * connect-success status and lowered by failure statuses, network loss and
     * markDirectUnhealthy.
     */
    @Volatile var directHealthy: Boolean = false
    @Volatile var directStatusText: String = ""

    /**
     * Hand-off from the direct source's callback to the poll loop; each pollOnce drains it
     * completely, and stop empties it.
     */
    private val directEvents = ConcurrentLinkedQueue<DouyinLiveEvent>()
    /**
     * Dedup set over event ids from every source; neither start nor stop clears it, so an id seen
     * earlier stays skipped.
     */
    private val seenEventIds = SeenEventIdSet()
    /**
     * Created by start and cancelled and nulled by stop; playback-log reports from ttsAndPlay
     * launch on it, so none are sent once it is gone.
     */
    private var scope: CoroutineScope? = null
    private var appContext: Context? = null
    private var networkCallback: DirectNetworkCallback? = null
    /**
     * Set by acquireAndReportStart, or by start when still blank; stop snapshots and blanks it, so
     * the next session gets a new id.
     */
    @Volatile private var sessionId: String = ""
    /**
     * Non-blank only after a backend stop command; stop uses it to choose stop acknowledgement
     * over lease release.
     */
    @Volatile private var stopCommandId: String = ""
    /** Lease token already handed to the offline reporting by [stop]. */
    @Volatile private var stoppedLeaseToken: String = ""
    /** Connector settings handed to [start]; null reads the stored ones for the running config. */
    @Volatile private var startSettings: LiveCommentConnectorSettings? = null

    fun leaseSnapshot(): SessionLeaseState = DirectorLeaseStateHolder.snapshot()

    /** 取导播租约并汇报 start。另一台设备持有租约（409）或版本过低（426）时拒绝开播。 */
    suspend fun acquireAndReportStart(context: Context): DirectorStartOutcome {
        appContext = context.applicationContext
        // Missing or unreadable backend settings, or a blank URL or token, give FAILED before any
        // network call.
        val backend = runCatching { BossBackendSettingsStore(context).settingsFlow.first() }.getOrNull()
        if (backend == null || backend.baseUrl.isBlank() || backend.token.isBlank()) return DirectorStartOutcome.FAILED
        val configId = currentConfigId(context)
        val basic = basicSettings(context, configId)
        val deviceId = deviceId(context, backend)
        // A fresh id per attempt; on success it keys the lease in DirectorLeaseStateHolder and
        // becomes the session id for later reports.
        val session = UUID.randomUUID().toString()
        val credential = runCatching { DeviceCredentialStore(context).credentialFor(backend.accountId) }.getOrDefault("")
        val result = BossBackendClient().acquireDirectorLease(
            baseUrl = backend.baseUrl, token = backend.token, liveSessionId = session, configId = configId,
            liveRoomId = basic.liveRoomId, liveRoomName = basic.liveRoomTitle, deviceId = deviceId,
            deviceCredential = credential, replaceOwn = true,
        )
        val failure = result.exceptionOrNull() as? BossBackendHttpException
        val outcome = when {
            result.isSuccess -> {
                val lease = result.getOrThrow()
                // Stores the lease so heartbeats, polls, acks and synthesis requests can attach
                // its epoch and token; the heartbeat interval is floored at 5s there.
                DirectorLeaseStateHolder.replace(session, lease.leaseEpoch, lease.leaseToken, deviceId, lease.heartbeatInMs)
                DirectorStartOutcome.STARTED
            }
            // Either HTTP 426 or a body code UPGRADE_REQUIRED raises the upgrade signal; the
            // return inside the when skips the session setup below.
            failure != null && (failure.statusCode == 426 || failure.code == "UPGRADE_REQUIRED") -> {
                _upgradeRequired.tryEmit(Unit)
                return DirectorStartOutcome.UPGRADE_REQUIRED
            }
            failure != null && failure.statusCode == 409 -> return DirectorStartOutcome.CONFLICT
            // A backend without the lease endpoint: start without a lease.
            failure != null && failure.statusCode == 404 -> DirectorStartOutcome.DEGRADED_NO_LEASE
            else -> return DirectorStartOutcome.FAILED
        }
        // Reached only for STARTED and DEGRADED_NO_LEASE; blanking stopCommandId keeps an old
        // backend stop command from steering the next stop into the acknowledgement path.
        sessionId = session
        stopCommandId = ""
        // Persisting the active session lets clearSessionState later wipe disk state only when it
        // still belongs to this session; a failed write is ignored, as is the start report's
        // result.
        runCatching { DirectorSyncStateStore(context).update { it.copy(activeSessionId = session) } }
        reportDirectorEvent(context, "start", session)
        return outcome
    }

    /**
     * Sends one heartbeat and does nothing without an active lease. HTTP 409 or 426 means the
     * lease is gone, so the session stops; other failures are ignored and the next tick tries
     * again.
     */
    suspend fun heartbeatDirector(ctx: Context) {
        val lease = leaseSnapshot()
        if (!lease.active) return
        val backend = BossBackendSettingsStore(ctx).settingsFlow.first()
        val result = BossBackendClient().heartbeatDirectorLease(
            baseUrl = backend.baseUrl, token = backend.token, leaseEpoch = lease.leaseEpoch, leaseToken = lease.leaseToken,
            deviceId = lease.deviceId, liveRoomName = basicSettings(ctx, currentConfigId(ctx)).liveRoomTitle,
        )
        val failure = result.exceptionOrNull()
        if (failure is BossBackendHttpException && (failure.statusCode == 409 || failure.statusCode == 426)) {
            if (failure.statusCode == 426) _upgradeRequired.tryEmit(Unit)
            _lastMessage.value = "导播租约已失效：${failure.message}"
            stop()
            return
        }
        val beat = result.getOrNull() ?: return
        // The interval changes only if the stored lease is still the one this beat was sent for,
        // so a beat racing a stop or a new lease cannot overwrite newer state.
        DirectorLeaseStateHolder.refreshHeartbeatIntervalIfMatches(lease.sessionId, lease.leaseEpoch, lease.leaseToken, beat.heartbeatInMs)
        // Only the first stop command in the beat is acted on.
        beat.commands.firstOrNull { it.type.equals("stop", ignoreCase = true) }?.let { onStopCommand(ctx, it.id) }
    }

    /** Stops the session as the user's stop does: playback, the service, the running flag and polling. */
    private suspend fun onStopCommand(ctx: Context, id: String) {
        // Set before stopping so that when stop runs it snapshots this id and acknowledges the
        // command instead of releasing the lease.
        stopCommandId = id
        _lastMessage.value = "后台已下发停播指令，导播已停止"
        stopLiveAudio(ctx, SoftwareDirectorTerminalStore(ctx), mutableStateOf(""))
    }

    /**
     * Returns false without any request when the backend URL or token is blank; otherwise sends
     * through the private overload with the current config's basic settings.
     */
    suspend fun reportDirectorEvent(ctx: Context, type: String, sessionId: String): Boolean {
        val backend = BossBackendSettingsStore(ctx).settingsFlow.first()
        if (backend.baseUrl.isBlank() || backend.token.isBlank()) return false
        val configId = currentConfigId(ctx)
        return reportDirectorEvent(backend, type, sessionId, configId, basicSettings(ctx, configId))
    }

    /** 告知后台本机已下播（用当前租约）。 */
    suspend fun notifyOffline(context: Context) {
        val lease = leaseSnapshot()
        notifyOfflineWithLease(context, lease.leaseEpoch, lease.leaseToken)
    }

    /**
     * Lease fields are added only with a non-blank token and a positive epoch; e.g. epoch 0 sends
     * just type, account and session. The default session is the live field, which stop blanks, so
     * stop passes its snapshot explicitly.
     */
    suspend fun notifyOfflineWithLease(context: Context, epochId: Long, token: String, session: String = sessionId) {
        val backend = BossBackendSettingsStore(context).settingsFlow.first()
        if (backend.baseUrl.isBlank() || backend.token.isBlank()) return
        val body = JSONObject().put("type", "offline").put("accountId", backend.accountId.orEmpty()).put("sessionId", session)
        if (token.isNotBlank() && epochId > 0L) body.put("leaseEpoch", epochId).put("leaseToken", token)
        withContext(Dispatchers.IO) { postJson(backend, "/account/director-event", body, 5000) }
    }

    /**
     * Does nothing while already running. Settings passed here take precedence over stored
     * connector settings until stop clears them.
     */
    suspend fun start(context: Context, settings: LiveCommentConnectorSettings? = null) {
        val ctx = context.applicationContext
        if (_running.value) return
        appContext = ctx
        startSettings = settings
        // Keeps the session from acquireAndReportStart; otherwise adopts the lease holder's
        // session or a random id.
        if (sessionId.isBlank()) sessionId = leaseSnapshot().sessionId.ifBlank { UUID.randomUUID().toString() }
        _running.value = true
        _totalCount.value = 0
        _lastMessage.value = "弹幕接入已启动"
        isEcoMode = false
        // A supervisor job keeps a failure in one child, such as the direct source, from
        // cancelling the heartbeat or poll loop.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        s.launch { startLeaseHeartbeat(ctx) }
        s.launch { pollLoop(ctx) }
        // The direct source and network callback need a room web URL and complete backend
        // credentials; the canonical URL wins over the share URL.
        val backend = BossBackendSettingsStore(ctx).settingsFlow.first()
        val basic = basicSettings(ctx, currentConfigId(ctx))
        val web = basic.liveRoomCanonicalUrl.ifBlank { basic.liveRoomShareUrl }
        if (web.isNotBlank() && backend.baseUrl.isNotBlank() && backend.token.isNotBlank()) {
            // startDirectSource blocks, so it runs in its own child, and any exception from it is
            // swallowed.
            s.launch { runCatching { startDirectSource(ctx, backend, web) } }
            // When the default network is lost the callback marks the direct source unhealthy, so
            // cloud comments are spoken again.
            networkCallback = DirectNetworkCallback().also { cb ->
                runCatching { ctx.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(cb) }
            }
        }
    }

    /**
     * Synchronized so stops arriving together from heartbeat, polling and the UI do not tear down
     * and report twice.
     */
    @Synchronized
    fun stop() {
        // Returns early when already stopped and the lease is inactive or already handed to
        // offline reporting; a stopped session whose live lease was never reported still
        // continues, so that lease gets released.
        if (!_running.value && leaseSnapshot().let { !it.active || (stoppedLeaseToken.isNotBlank() && it.leaseToken == stoppedLeaseToken) }) return
        _running.value = false
        scope?.cancel()
        scope = null
        directSource?.stop()
        directSource = null
        directHealthy = false
        directEvents.clear()
        startSettings = null
        isEcoMode = false
        modulePlaybackGate.reset()
        // Without a context from start or acquire, only local teardown happens: no callback
        // removal, offline report or state clearing.
        val ctx = appContext ?: return
        networkCallback?.let { cb -> runCatching { ctx.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) } }
        networkCallback = null
        // Lease, session and stop command are snapshotted before the fields are blanked, because
        // the reporting runs later on other scopes while a new start may reuse these fields.
        val lease = leaseSnapshot()
        stoppedLeaseToken = lease.leaseToken
        val session = sessionId
        val stopCommand = stopCommandId
        sessionId = ""
        stopCommandId = ""
        // Offline reporting and state clearing get their own one-off scopes rather than the
        // cancelled session scope, and each cancels its scope when finished.
        val offlineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        offlineScope.launch { stopOfflineReporting(lease.leaseToken, stopCommand, lease.leaseEpoch, session, offlineScope, ctx) }
        val clearScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        clearScope.launch { clearSessionState(clearScope, ctx, session) }
    }

    /** 停播时清空待播与本机合成的 TTS 音频。 */
    fun clearAllTtsAudio(context: Context) {
        LiveAudioPlaybackCoordinator.stopAndClear()
        // Removes the cached synthesized audio directory; an absent directory is not an error.
        File(context.cacheDir, "clone_tts").deleteRecursively()
    }

    /**
     * A blank reason, as the network callback passes, keeps the previous status text.
     */
    fun markDirectUnhealthy(reason: String) {
        directHealthy = false
        if (reason.isNotBlank()) directStatusText = reason
    }

    fun enqueueDirectEvent(ev: DouyinLiveEvent) {
        directEvents.add(ev)
    }

    /**
     * Runs the blocking ack POST on the IO dispatcher; false on any exception or non-2xx status.
     */
    suspend fun acknowledgeCloudEvents(
        appContext: Context,
        backend: BossBackendSettings,
        configId: String,
        eventIds: List<String>,
    ): Boolean = withContext(Dispatchers.IO) { postCloudEventAck(backend, configId, eventIds) }

    /**
     * Polls until running turns false. A failed round counts as empty and only updates the status,
     * while cancellation is rethrown so stop ends the loop. After ECO_AFTER_EMPTY_POLLS
     * consecutive empty rounds the delay triples; e.g. pollingSeconds 3 becomes 9s until a round
     * handles an event again.
     */
    private suspend fun pollLoop(ctx: Context) {
        var emptyPolls = 0
        while (_running.value) {
            val handled = runCatching { pollOnce(ctx) }.onFailure {
                if (it is kotlinx.coroutines.CancellationException) throw it
                _lastMessage.value = "拉取弹幕失败：${it.message}"
            }.getOrDefault(0)
            emptyPolls = if (handled > 0) 0 else emptyPolls + 1
            isEcoMode = emptyPolls >= ECO_AFTER_EMPTY_POLLS
            // Connector interval floored at 1s, with 3s when no connector settings resolve.
            val seconds = connectorSettings(ctx, currentConfigId(ctx))?.pollingSeconds?.coerceAtLeast(1) ?: 3
            delay(seconds * 1000L * if (isEcoMode) 3 else 1)
        }
    }

    /** 一轮：直采事件 + 云端/自有服务器事件；返回处理的事件数。 */
    internal suspend fun pollOnce(ctx: Context): Int {
        val backend = BossBackendSettingsStore(ctx).settingsFlow.first()
        val configId = currentConfigId(ctx)
        val basic = basicSettings(ctx, configId)
        val connector = connectorSettings(ctx, configId)
        val raw = mutableListOf<JSONObject>()
        // Direct events get an id built from user, receive time and type, so two events of one
        // type from one user with the same timestamp collapse into one.
        while (true) {
            val ev = directEvents.poll() ?: break
            raw += JSONObject().put("id", "direct-${ev.userId}-${ev.receivedAt}-${ev.type}").put("type", ev.type)
                .put("nickname", ev.nick).put("content", ev.content).put("liveRoomId", basic.liveRoomId)
        }
        // Own-server mode replaces the cloud endpoint entirely: only one remote source is polled
        // per round.
        if (connector != null && connector.useOwnServer && connector.serverUrl.isNotBlank()) {
            raw += pollOwnServer(ctx, connector)
        } else if (backend.baseUrl.isNotBlank() && backend.token.isNotBlank()) {
            val lease = leaseSnapshot()
            val state = runCatching { DirectorSyncStateStore(ctx).state() }.getOrDefault(DirectorSyncState())
            val polled = BossBackendClient().pollIntegrationEvents(
                baseUrl = backend.baseUrl, token = backend.token, configId = configId, liveRoomId = basic.liveRoomId,
                sinceMs = 0L, afterSequence = state.afterSequence, limit = connector?.maxBatchSize ?: 50,
                leaseEpoch = lease.leaseEpoch, leaseToken = lease.leaseToken,
            )
            val failure = polled.exceptionOrNull()
            // 409 means another device holds the lease; the session stops and this round handles
            // nothing.
            if (failure is BossBackendHttpException && failure.statusCode == 409) {
                _lastMessage.value = "导播租约已被其它设备接管，本机已停止"
                stop()
                return 0
            }
            val got = polled.getOrThrow()
            // A stop command ends the round before the cursor advances or any event is handled or
            // acknowledged.
            got.directorCommand?.takeIf { it.type.equals("stop", ignoreCase = true) }?.let { onStopCommand(ctx, it.id); return 0 }
            val events = JSONArray(got.eventsJson).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
            // With the direct source healthy its comments are spoken; the cloud copies are only acknowledged.
            raw += events.filter { !directHealthy || it.optString("type", "comment") != "comment" }
            // The cursor moves to maxSequence before handling below, so a round that later fails
            // is not fetched again; a failed cursor write is ignored.
            runCatching { DirectorSyncStateStore(ctx).update { it.copy(afterSequence = got.maxSequence) } }
            // Web-admin events are acknowledged once spoken (ackWebAdminEventSync); the rest right away.
            val plain = events.filter { it.optString("type") != ADMIN_EVENT }
            // The ack result is not checked; a failed ack is not retried here.
            if (plain.isNotEmpty()) acknowledgeCloudEvents(ctx, backend, configId, plain.map { it.optString("id") })
        }
        // add returns false for a known id, so only first sightings pass on, including repeats of
        // one event across direct and cloud sources that share its id.
        val fresh = raw.filter { seenEventIds.add(it.optString("id")) }
        if (fresh.isEmpty()) return 0
        _totalCount.value += fresh.size
        val modules = DirectorTtsModuleStore(ctx).modulesFlow(configId).first()
        // Events with no type count as comments, matching the filter above.
        val (comments, others) = fresh.partition { it.optString("type", "comment") == "comment" }
        // Comments are rebuilt as a server payload and parsed into events, capped at 300 per
        // batch.
        val events = LiveCommentEventParser.parseServerPayload(JSONArray(comments).toString(), configId, basic.platformName, basic.liveRoomId, 300)
        if (events.isNotEmpty()) handleComments(ctx, backend, basic, modules, events)
        others.forEach { handleEvent(ctx, backend, basic, modules, it) }
        // Returns the fresh count even when nothing was spoken, which is enough to reset the eco
        // counter.
        return fresh.size
    }

    /**
     * Fetches one batch from the collector server and acknowledges up to its last item. The
     * pending ack is saved before sending, so a failed or interrupted ack is resent at the start
     * of the next round, and one that fails again stays stored.
     */
    private suspend fun pollOwnServer(ctx: Context, connector: LiveCommentConnectorSettings): List<JSONObject> {
        val client = LiveCommentConnectorClient()
        val store = PendingAckStore(ctx)
        // An ack left over from an earlier round goes first, with the settings it was saved with.
        store.load()?.let { pending ->
            if (client.acknowledgeCollectorEvents(buildOwnServerAckRetrySettings(connector, pending), pending.lastEventId)) store.clear()
        }
        val fetched = client.fetchOnce(connector)
        if (!fetched.success) {
            _lastMessage.value = "拉取失败：${fetched.message}"
            return emptyList()
        }
        val items = LiveCommentEventParser.parseServerPayload(fetched.payload, connector.configId, connector.platform,
            connector.liveRoomId, connector.maxBatchSize)
        // An empty batch is neither saved nor acknowledged.
        if (items.isEmpty()) return emptyList()
        val pending = buildOwnServerPendingAck(connector, items.last().id)
        store.save(pending)
        if (client.acknowledgeCollectorEvents(connector, pending.lastEventId)) store.clear()
        // Reshaped into the same JSON form as direct and cloud events so pollOnce dedups and
        // routes all three alike.
        return items.map { JSONObject().put("id", it.id).put("type", "comment").put("nickname", it.viewerName).put("content", it.content) }
    }

    /**
     * Runs the batch through LiveCommentIngestor, persists events, reply logs and tasks, then
     * speaks each result marked shouldSpeak in order, waiting for each before the next.
     */
    private suspend fun handleComments(
        ctx: Context,
        backend: BossBackendSettings,
        basic: DirectorBasicSettings,
        modules: List<DirectorTtsModuleConfig>,
        events: List<LiveCommentEvent>,
    ) {
        val keywordModule = modules.firstOrNull { it.moduleKey == "comment_keyword" }
        val latestModule = modules.firstOrNull { it.moduleKey == "comment_latest" }
        // A knowledge base is looked up only when an id is bound; an unknown id yields null.
        val knowledgeBase = basic.boundKnowledgeBaseId.takeIf { it.isNotBlank() }?.let { id ->
            KnowledgeBaseStore(ctx).knowledgeBasesFlow.first().firstOrNull { it.id == id }
        }
        val results = LiveCommentIngestor.ingestBatch(events, keywordModule, latestModule, basic, knowledgeBase)
        LiveCommentEventStore(ctx).appendEvents(results.map { it.event })
        results.forEach { r ->
            LiveCommentReplyLogStore(ctx).appendLog(r.log)
            LiveCommentReplyTaskStore(ctx).appendTask(r.task)
        }
        // Without modules the engine still answers through the model route, under the default reply policy.
        val policy = (latestModule ?: keywordModule ?: DirectorTtsModuleDefaults.buildCommentKeywordModule()).toRuntimePlaybackPolicy()
        val voice = basic.voiceId.ifBlank { DEFAULT_VOICE }
        results.filter { it.shouldSpeak }.forEach { r ->
            val task = r.task
            // While an admin instruction is active, the session's instruction runtime answers the comment under it.
            SoftwareDirectorPlaybackRuntime.replyUnderInstruction(ctx, r.event.content)?.let { instructed ->
                _lastMessage.value = when (instructed) {
                    is RuntimeInstructionExecutionCoordinator.StartResult.Rejected -> "回复失败：${instructed.reason}"
                    is RuntimeInstructionExecutionCoordinator.StartResult.Failed -> "回复失败：${instructed.reason}"
                    else -> "回复 ${task.viewerName}：按管理员最高指令"
                }
                // An instruction reply takes the place of the normal reply; no separate synthesis
                // follows for this comment.
                return@forEach
            }
            // Each reply waits at most SPEAK_TIMEOUT_MS for synthesis and enqueue; on timeout only
            // a status line is set and the next comment proceeds.
            val outcome = withTimeoutOrNull(SPEAK_TIMEOUT_MS) {
                // directTtsText wins over finalModelText; when both are blank,
                // speakCommentTimedOut passes the comment as originalText so the backend writes
                // the reply.
                speakCommentTimedOut(ctx, backend, r.event.configId, voice, task.directTtsText.ifBlank { task.finalModelText },
                    r.event.content, task.viewerName, task.aiPrompt, policy, highFlowInteractive = false)
            }
            _lastMessage.value = when {
                outcome == null -> "回复超时：${r.event.content.take(20)}"
                outcome.ok -> "回复 ${task.viewerName}：${outcome.text.take(30)}"
                else -> "回复失败：${outcome.message.take(60)}"
            }
        }
    }

    /**
     * Non-comment events: admin events are spoken from backend broadcast text, and enter, like and
     * follow use a random enabled template from the matching enabled module under the gate's
     * cooldown. Any other type is dropped.
     */
    private suspend fun handleEvent(
        ctx: Context,
        backend: BossBackendSettings,
        basic: DirectorBasicSettings,
        modules: List<DirectorTtsModuleConfig>,
        ev: JSONObject,
    ) {
        if (ev.optString("type") == ADMIN_EVENT) {
            val text = fetchAdminBroadcastText(BossBackendClient(), backend, ev.optString("content"))
            // A failed or empty broadcast fetch returns here, leaving the admin event
            // unacknowledged.
            if (text.isBlank()) return
            val outcome = ttsAndPlay(ctx, backend, currentConfigId(ctx), basic.voiceId.ifBlank { DEFAULT_VOICE },
                LiveAudioSceneType.ADMIN_BROADCAST, text, "", "")
            // Acknowledged only after a successful enqueue, on a detached scope so the poll round
            // is not held up by the ack.
            if (outcome.ok) {
                val ackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                ackScope.launch { ackWebAdminEventSync(ev.optString("id"), backend, ctx, ackScope) }
            }
            return
        }
        val sceneType = when (ev.optString("type")) {
            "enter" -> LiveAudioSceneType.WELCOME_NAMED
            "like" -> LiveAudioSceneType.LIKE_THANKS
            "follow" -> LiveAudioSceneType.FOLLOW_THANKS
            else -> return
        }
        val key = sceneType.directorModuleKeyOrNull() ?: return
        val module = modules.firstOrNull { it.moduleKey == key && it.enabled } ?: return
        // Checked before synthesis so a suppressed event makes no backend call.
        if (modulePlaybackGate.shouldIgnore(key, module.minIntervalSeconds, System.currentTimeMillis())) return
        val name = ev.optString("nickname").ifBlank { basic.audienceName }
        // Per item, templateText wins over text; blank results are dropped, and an empty list
        // means nothing is spoken.
        val template = module.items.filter { it.enabled }.map { it.templateText.ifBlank { it.text } }.filter { it.isNotBlank() }
            .randomOrNull() ?: return
        // Case-insensitive: "Welcome {name}" with nickname "viewer1" becomes "Welcome viewer1"; a
        // blank nickname uses audienceName.
        val speakText = template.replace("{NAME}", name, ignoreCase = true)
        speakEventModuleOutcome(ctx, backend, currentConfigId(ctx), basic.voiceId.ifBlank { DEFAULT_VOICE }, sceneType,
            speakText, name, module.toRuntimePlaybackPolicy(), false, key, module.minIntervalSeconds)
    }

    /**
     * 唯一的 TTS+播放链：请后台合成本句（spokenText 为空时由后台按 originalText 生成回复），
     * 把音频交给 [LiveAudioPlaybackCoordinator] 排队。回调参数是播放请求 id。
     */
    suspend fun ttsAndPlay(
        ctx: Context,
        backend: BossBackendSettings,
        configId: String,
        voice: String,
        sceneType: LiveAudioSceneType,
        spokenText: String,
        originalText: String,
        viewerName: String,
        prompt: String = "",
        replyPolicy: DirectorPlaybackPolicy? = null,
        sourceComment: String = "",
        onEnqueued: (String) -> Unit = {},
        onStarted: (String) -> Unit = {},
        onAborted: (String) -> Unit = {},
        onFailed: (String) -> Unit = {},
        highFlowInteractive: Boolean = false,
    ): SpeakOutcome {
        // The lease's device id is preferred, falling back to the same lookup
        // acquireAndReportStart uses; a non-numeric stored speed falls back to 1.0.
        val basic = basicSettings(ctx, configId)
        val lease = leaseSnapshot()
        val result = BossBackendClient().createLiveAudio(backend.baseUrl, backend.token, BossBackendLiveAudioRequest(
            deviceId = lease.deviceId.ifBlank { deviceId(ctx, backend) }, configId = configId, liveRoomId = basic.liveRoomId,
            sceneType = sceneType, audienceName = viewerName, commentText = originalText, replyText = spokenText, rules = prompt,
            voice = voice, speed = basic.voiceSpeed.toDoubleOrNull() ?: 1.0, idempotencyKey = UUID.randomUUID().toString(),
            leaseEpoch = lease.leaseEpoch, leaseToken = lease.leaseToken,
        ))
        // A synthesis failure and a blank audio URL both call onFailed and return ok=false without
        // enqueuing anything.
        val audio = result.getOrElse {
            onFailed(it.message ?: "合成失败")
            return SpeakOutcome(ok = false, message = it.message ?: "合成失败")
        }
        if (audio.audioUrl.isBlank()) {
            onFailed(audio.errorCode.ifBlank { "没有音频" })
            return SpeakOutcome(ok = false, message = audio.errorCode.ifBlank { "没有音频" })
        }
        // The id carries the scene name, e.g. LIKE_THANKS- followed by a random UUID, and is what
        // every callback receives.
        val requestId = "${sceneType.name}-${UUID.randomUUID()}"
        // Playback start also sends a log entry on the session scope with the spoken text and the
        // source comment; after stop that scope is null and nothing is sent.
        val request = LiveAudioPlaybackRequest(
            id = requestId, sceneType = sceneType, configId = configId, text = audio.replyText,
            localAudioPath = BossBackendClient.resolveAudioUrl(backend.baseUrl, audio.audioUrl),
            runtimePolicy = replyPolicy, highFlowInteractive = highFlowInteractive,
            sourceComment = sourceComment.ifBlank { originalText },
            onStarted = {
                onStarted(requestId)
                appContext?.let { c -> scope?.launch { reportPlaybackLog(c, sessionId, LiveAudioPlaybackRequest(id = requestId, sceneType = sceneType, configId = configId, text = "", sourceComment = sourceComment.ifBlank { originalText }), audio.replyText) } }
            },
            onAborted = { onAborted(requestId) },
            onError = { onFailed(it) },
        )
        // onEnqueued runs before enqueue so the gate records the request as in flight before
        // playback can start it.
        onEnqueued(requestId)
        LiveAudioPlaybackCoordinator.enqueue(request)
        // After each enqueue, the pending queue is mirrored to the backend.
        reportQueue(backend)
        return SpeakOutcome(ok = true, requestId = requestId, text = audio.replyText)
    }

    private fun lastRequest(id: String, sceneType: LiveAudioSceneType, configId: String) =
        LiveAudioPlaybackRequest(id = id, sceneType = sceneType, configId = configId, text = "")

    /**
     * Sends up to the first 20 pending requests with the session id and, when active, the lease;
     * the result is not checked.
     */
    private suspend fun reportQueue(backend: BossBackendSettings) {
        val queued = LiveAudioPlaybackCoordinator.peekPending(20)
        val payload = JSONObject().put("sessionId", sessionId).put("items", JSONArray(queued.map {
            JSONObject().put("id", it.id).put("sceneType", it.sceneType.name).put("text", it.text)
        }))
        leaseSnapshot().let { if (it.active) payload.put("leaseEpoch", it.leaseEpoch).put("leaseToken", it.leaseToken) }
        reportPlaybackQueue(backend, payload)
    }

    /**
     * Empty when no terminal or config is selected, or when the read fails.
     */
    private suspend fun currentConfigId(ctx: Context): String =
        runCatching { SoftwareDirectorTerminalStore(ctx).terminalFlow.first()?.selectedConfigId }.getOrNull().orEmpty()

    /**
     * Falls back to default settings for this config id when none are stored or the read fails.
     */
    private suspend fun basicSettings(ctx: Context, configId: String): DirectorBasicSettings =
        runCatching { DirectorBasicSettingsStore(ctx).settingsFlow.first().firstOrNull { it.configId == configId } }.getOrNull()
            ?: DirectorBasicSettings(configId = configId)

    /**
     * Settings passed to start win; otherwise the stored entry for this config, then the
     * standalone_danmaku entry, then one with a blank config id, else null.
     */
    private suspend fun connectorSettings(ctx: Context, configId: String): LiveCommentConnectorSettings? = startSettings ?:
        runCatching { LiveCommentConnectorSettingsStore(ctx).settingsFlow.first() }.getOrNull()
            ?.let { all -> all.firstOrNull { it.configId == configId } ?: all.firstOrNull { it.configId == "standalone_danmaku" }
                ?: all.firstOrNull { it.configId.isBlank() } }

    /**
     * androidId from backend settings first, then the terminal id, else empty.
     */
    private suspend fun deviceId(ctx: Context, backend: BossBackendSettings): String = backend.androidId.ifBlank {
        runCatching { SoftwareDirectorTerminalStore(ctx).terminalFlow.first()?.terminalId }.getOrNull().orEmpty()
    }

    /**
     * 租约心跳循环。每 tick：
     *  1. 确保仍在运行（否则退出）；
     *  2. 至少等 5s（防过密心跳），到点后再次确认运行中；
     *  3. `runCatching { heartbeatDirector }`，单次心跳失败不破坏循环。
     */
    private suspend fun startLeaseHeartbeat(ctx: Context) {
        while (true) {
            if (!_running.value) return
            // Re-read on every tick so an interval refreshed by a heartbeat applies to the next
            // wait.
            val heartbeatMs = leaseSnapshot().heartbeatInMs.coerceAtLeast(5_000L)
            delay(heartbeatMs)
            if (!_running.value) return
            runCatching { heartbeatDirector(ctx) }
        }
    }

    /**
     * Posts one director event, adding lease fields only while the lease is active. Any exception
     * gives false; only a 2xx status gives true.
     */
    private suspend fun reportDirectorEvent(
        backend: BossBackendSettings,
        type: String,
        sessionId: String,
        currentConfigId: String,
        basic: DirectorBasicSettings?,
    ): Boolean = runCatching {
        val url = backend.baseUrl.trimEnd('/') + "/account/director-event"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Authorization", "Bearer ${backend.token}")
        conn.setRequestProperty("X-App-Version-Code", "22590")
        val body = JSONObject()
            .put("type", type)
            .put("accountId", backend.accountId.orEmpty())
            .put("sessionId", sessionId)
            .put("configId", currentConfigId)
            .put("liveRoomId", basic?.liveRoomId.orEmpty())
            .put("roomUrl", basic?.liveRoomCanonicalUrl?.ifBlank { null } ?: basic?.liveRoomShareUrl.orEmpty())
        leaseSnapshot().let { lease ->
            if (lease.active) body.put("leaseEpoch", lease.leaseEpoch).put("leaseToken", lease.leaseToken)
        }
        val code = conn.responseCodeAfter { conn.outputStream.writer(Charsets.UTF_8).buffered().use { it.write(body.toString()) } }
        Log.i(
            "BossDanmaku",
            "director-event: type=$type session=$sessionId cfg=$currentConfigId room=${basic?.liveRoomId} code=$code",
        )
        conn.disconnect()
        code in 200..299
    }.getOrDefault(false)

    /**
     * Gives up silently when backend settings are missing; the return inside runCatching leaves
     * the whole function. Lease fields are sent as they are, active or not.
     */
    private suspend fun reportPlaybackLog(ctx: Context, sessionId: String, request: LiveAudioPlaybackRequest, text: String) {
        runCatching {
            val settingsStore = BossBackendSettingsStore(ctx)
            val settings = settingsStore.settingsFlow.first()
            if (settings.baseUrl.isBlank() || settings.token.isBlank()) return
            leaseSnapshot().let { lease ->
                BossBackendClient().reportLiveLogEntry(
                    baseUrl = settings.baseUrl,
                    token = settings.token,
                    sessionId = sessionId,
                    sceneType = request.sceneType.name,
                    text = text,
                    configId = request.configId,
                    commentText = request.sourceComment,
                    leaseEpoch = lease.leaseEpoch,
                    leaseToken = lease.leaseToken,
                )
            }
        }
    }

    /**
     * Returns whether the status was 2xx, with any exception captured in the Result.
     */
    private suspend fun reportPlaybackQueue(backend: BossBackendSettings, payload: JSONObject): Result<Boolean> = runCatching {
        val url = backend.baseUrl.trimEnd('/') + "/account/director/queue"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Authorization", "Bearer ${backend.token}")
        conn.setRequestProperty("X-App-Version-Code", "22590")
        val code = conn.responseCodeAfter { conn.outputStream.writer(Charsets.UTF_8).buffered().use { it.write(payload.toString()) } }
        conn.disconnect()
        code in 200..299
    }

    /**
     * Acknowledges at most the first 100 ids per call; e.g. 150 ids send only the first 100. The
     * "*" config id, used for admin events, is also sent as a header.
     */
    private fun postCloudEventAck(
        settings: BossBackendSettings,
        configId: String,
        eventIds: List<String>,
    ): Boolean {
        return runCatching {
            val url = URL("${settings.baseUrl.trimEnd('/')}/integration/events/ack")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer ${settings.token}")
                setRequestProperty("X-App-Version-Code", "22590")
                if (configId == "*") {
                    setRequestProperty("X-Director-Config-Id", "*")
                }
            }
            val body = JSONObject()
                .put("configId", configId)
                .put("eventIds", JSONArray(eventIds.take(100)))
            val lease = leaseSnapshot()
            if (lease.active) {
                body.put("leaseEpoch", lease.leaseEpoch).put("leaseToken", lease.leaseToken)
            }
            val code = conn.responseCodeAfter { conn.outputStream.bufferedWriter().use { it.write(body.toString()) } }
            conn.disconnect()
            code in 200..299
        }.getOrDefault(false)
    }

    /**
     * Stores the admin ack as pending before sending, so a failed send leaves it on disk. On
     * success the stored ack is cleared only if it is still this one. Either way the one-off scope
     * cancels itself.
     */
    private suspend fun ackWebAdminEventSync(
        eventId: String,
        backend: BossBackendSettings,
        appContext: Context,
        scope: CoroutineScope,
    ) {
        val ack = PendingAck(
            source = "cloud",
            configId = "*",
            eventIds = listOf(eventId),
            accountId = backend.accountId,
        )
        runCatching {
            DirectorSyncStateStore(appContext).update { state ->
                state.copy(adminPendingAck = ack)
            }
        }
        val ok = acknowledgeCloudEvents(appContext, backend, "*", listOf(eventId))
        if (!ok) {
            Log.w("BossDanmaku", "ack admin event 失败，保留待重试: id=$eventId")
            scope.cancel()
            return
        }
        runCatching {
            DirectorSyncStateStore(appContext).update { it.clearAdminAckIfMatches(ack) }
        }
        Log.i("BossDanmaku", "ack admin event 成功: id=$eventId")
        scope.cancel()
    }

    /**
     * 弹幕回复：以 [LiveAudioSceneType.COMMENT_REPLY] 场景委托 [ttsAndPlay]。
     *
     * 未给出回复文案覆盖时，原评论文本作为 originalText 传入。
     */
    private suspend fun speakCommentTimedOut(
        ctx: Context,
        backend: BossBackendSettings,
        configId: String,
        voice: String,
        replyTextOverride: String,
        text: String,
        safeViewerName: String,
        effectivePrompt: String,
        replyPolicy: DirectorPlaybackPolicy,
        highFlowInteractive: Boolean,
    ): SpeakOutcome =
        ttsAndPlay(ctx, backend, configId, voice, LiveAudioSceneType.COMMENT_REPLY,
            replyTextOverride,
            if (replyTextOverride.isBlank()) text else "",
            safeViewerName, effectivePrompt, replyPolicy, text,
            highFlowInteractive = highFlowInteractive)

    /**
     * 事件类场景——委托 [ttsAndPlay] 单一 TTS+播放链。
     *
     * 入队/开播/中止回调同步 modulePlaybackGate 的冷却状态；失败时记日志、
     * 在 [_lastMessage] 给出提示并清除在途标记。
     */
    private suspend fun speakEventModuleOutcome(
        ctx: Context,
        backend: BossBackendSettings,
        configId: String,
        voice: String,
        sceneType: LiveAudioSceneType,
        speakText: String,
        name: String,
        policy: DirectorPlaybackPolicy,
        highFlowInteractive: Boolean,
        cooldownKey: String,
        moduleCooldownSec: Int,
    ): SpeakOutcome {
        val spokenText = speakText

        // Enqueue, start and abort all report the request id under the same cooldownKey.
        val onEnqueued: (String) -> Unit = { requestId ->
            modulePlaybackGate.markEnqueued(key = cooldownKey, requestId = requestId)
        }
        // Cooldown starts when playback actually starts, not at enqueue.
        val onStarted: (String) -> Unit = { requestId ->
            modulePlaybackGate.markStarted(
                key = cooldownKey, requestId = requestId, cooldownSec = moduleCooldownSec,
                nowMs = System.currentTimeMillis(),
            )
        }
        val onAborted: (String) -> Unit = { requestId ->
            modulePlaybackGate.markAborted(key = cooldownKey, requestId = requestId)
        }
        // Clearing in-flight state on failure keeps the next event for this key from being
        // blocked.
        val onFailed: (String) -> Unit = { message ->
            Log.w("BossDanmaku", "事件播报失败 scene=${sceneType.name}: ${message.take(160)}")
            _lastMessage.value =
                "⚠${sceneType.label}播报失败：${message.take(60)}"
            modulePlaybackGate.clearInFlight(key = cooldownKey)
        }

        return ttsAndPlay(
            ctx = ctx,
            backend = backend,
            configId = configId,
            voice = voice,
            sceneType = sceneType,
            spokenText = spokenText,
            originalText = "",  // 事件类无原始文案
            viewerName = name,
            replyPolicy = policy,
            onEnqueued = onEnqueued,
            onStarted = onStarted,
            onAborted = onAborted,
            onFailed = onFailed,
            highFlowInteractive = highFlowInteractive,
        )
    }

    /**
     * Creates the direct source, publishes it to directSource so stop can stop it, then blocks in
     * startBlocking; events go to the queue that pollOnce drains.
     */
    private fun startDirectSource(ctx: Context, backend: BossBackendSettings, web: String) {
        // Status text drives health: the health check runs first, so a status carrying both
        // success and failure words marks healthy, and a status matching neither leaves health
        // unchanged.
        val ds = DouyinDirectSource(
            context = ctx,
            backendSettings = backend,
            liveWebRoomUrl = web,
            onEvent = { ev ->
                enqueueDirectEvent(ev)
            },
            onStatus = { st ->
                directStatusText = st
                // 直采健康：连接成功 → healthy=true；断开/失败/错误/静默/重连/兜底 → healthy=false
                val isHealthy = st.contains("连接成功")
                val isUnhealthy = st.contains("断开") || st.contains("失败") || st.contains("错误") ||
                    st.contains("静默") || st.contains("强制重连") || st.contains("兜底") || st.contains("解析失败")
                if (isHealthy) directHealthy = true
                else if (isUnhealthy) directHealthy = false
                if (st.contains("直采：手机直连已成功")) {
                    Log.i("BossDanmaku", "direct: $st")
                    _lastMessage.value = "数据源：手机直采已连上（秒级）"
                } else if ((isUnhealthy && st.contains("兜底")) || st.contains("解析失败")) {
                    Log.w("BossDanmaku", "direct: $st")
                    _lastMessage.value = "直采暂不可用，已走云端采集兜底"
                }
            },
        )
        directSource = ds
        ds.startBlocking()
    }

    /**
     * Reports offline with the current lease, ignoring any failure, then cancels the given scope.
     */
    private suspend fun runNotifyOfflineNow(scope: CoroutineScope, context: Context) {
        runCatching {
            notifyOffline(context.applicationContext)
        }
        scope.cancel()
    }

    /**
     * 关闭直播后的异步汇报收尾：告知服务端下播；有 stop 指令时持久化并重试 stop_ack，
     * 否则重试释放导播租约；随后上报 stop 事件、清理导播租约状态。各步骤的失败均被忽略。
     */
    private suspend fun stopOfflineReporting(
        leaseTokenSnapshot: String,
        stopCommandSnapshot: String,
        leaseEpochSnapshot: Long,
        sessionSnapshot: String,
        offlineScope: CoroutineScope,
        ctx: Context
    ) {
        runCatching {
            notifyOfflineWithLease(
                context = ctx,
                epochId = leaseEpochSnapshot,
                token = leaseTokenSnapshot,
                session = sessionSnapshot
            )
        }
        // Release or stop acknowledgement needs a lease token; without one only the stop event is
        // reported.
        if (leaseTokenSnapshot.isNotBlank()) {
            val settings = runCatching { BossBackendSettingsStore(ctx).settingsFlow.first() }.getOrNull()
            if (settings != null && settings.baseUrl.isNotBlank() && settings.token.isNotBlank()) {
                if (stopCommandSnapshot.isBlank()) {
                    // Up to 5 release attempts; success or 409 ends them. With the backoff below,
                    // the waits add up to 2+4+6+6+6 = 24s.
                    for (attempt in 0 until 5) {
                        val result = runCatching {
                            BossBackendClient().releaseDirectorLease(
                                baseUrl = settings.baseUrl,
                                token = settings.token,
                                leaseEpoch = leaseEpochSnapshot,
                                leaseToken = leaseTokenSnapshot
                            ).getOrThrow()
                        }
                        val failure = result.exceptionOrNull()
                        if (failure == null ||
                            (failure is BossBackendHttpException && failure.statusCode == 409)
                        ) {
                            break
                        }
                        // 退避：2s、4s，之后封顶 6s
                        delay((1000L shl (attempt + 1).coerceAtMost(3)).coerceAtMost(6000))
                    }
                } else {
                    val ack = PendingStopAck(
                        stopCommandId = stopCommandSnapshot,
                        leaseEpoch = leaseEpochSnapshot,
                        leaseToken = leaseTokenSnapshot,
                        sessionId = sessionSnapshot
                    )
                    // Stored before the first attempt so an acknowledgement that never succeeds
                    // stays on disk; with 8 attempts the waits add up to 42s.
                    runCatching { DirectorSyncStateStore(ctx).update { it.copy(pendingStopAck = ack) } }
                    for (attempt in 0 until 8) {
                        val result = runCatching {
                            BossBackendClient().ackDirectorStopCommand(
                                baseUrl = settings.baseUrl,
                                token = settings.token,
                                leaseEpoch = leaseEpochSnapshot,
                                leaseToken = leaseTokenSnapshot,
                                stopCommandId = stopCommandSnapshot
                            ).getOrThrow()
                        }
                        if (result.isSuccess) {
                            runCatching {
                                DirectorSyncStateStore(ctx).update {
                                    it.clearStopAckIfMatches(ack)
                                }
                            }
                            break
                        }
                        delay((1000L shl (attempt + 1).coerceAtMost(3)).coerceAtMost(6000))
                    }
                }
            }
        }
        // Sent after release or acknowledgement, carrying whatever lease is active at that moment.
        runCatching { reportDirectorEvent(ctx, "stop", sessionSnapshot) }
        if (leaseTokenSnapshot.isNotBlank()) {
            // Cleared only if unchanged, so a lease acquired by a newer start in the meantime
            // survives.
            DirectorLeaseStateHolder.clearIfMatches(sessionSnapshot, leaseEpochSnapshot, leaseTokenSnapshot)
        }
        offlineScope.cancel()
    }

    /**
     * 关闭直播时清理磁盘上属于本会话的导播同步状态（失败忽略），随后 cancel 这个一次性 scope。
     */
    private suspend fun clearSessionState(
        clearScope: CoroutineScope,
        ctx: Context,
        sessionSnapshot: String
    ) {
        runCatching {
            DirectorSyncStateStore(ctx).update { current ->
                current.clearStateIfSameSession(sessionSnapshot)
            }
        }
        clearScope.cancel()
    }

    /**
     * 网络断开或不可用时，将直连标记为不健康。
     */
    internal class DirectNetworkCallback : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            // A blank reason keeps the last status text.
            markDirectUnhealthy("")
        }

        override fun onUnavailable() {
            markDirectUnhealthy("")
        }
    }

    /** 按指令向后台请求广播文本，失败时返回空串。 */
    private suspend fun fetchAdminBroadcastText(
        client: BossBackendClient,
        backend: BossBackendSettings,
        instruction: String,
    ): String {
        val got = client.adminBroadcast(backend.baseUrl, backend.token, instruction, "")
        return got.getOrNull() ?: ""
    }

    /**
     * Generic JSON POST; any exception or non-2xx status gives false.
     */
    private fun postJson(backend: BossBackendSettings, path: String, body: JSONObject, timeoutMs: Int): Boolean = runCatching {
        val conn = URL(backend.baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Authorization", "Bearer ${backend.token}")
        conn.setRequestProperty("X-App-Version-Code", "22590")
        val code = conn.responseCodeAfter { conn.outputStream.writer(Charsets.UTF_8).buffered().use { it.write(body.toString()) } }
        conn.disconnect()
        code in 200..299
    }.getOrDefault(false)

    private const val ADMIN_EVENT = "admin"
    /**
     * At the default 3s interval, 20 empty rounds take one minute before eco mode starts.
     */
    private const val ECO_AFTER_EMPTY_POLLS = 20
    /**
     * Upper bound on each comment reply in handleComments.
     */
    private const val SPEAK_TIMEOUT_MS = 20_000L
    private const val DEFAULT_VOICE = "default_female"
}
