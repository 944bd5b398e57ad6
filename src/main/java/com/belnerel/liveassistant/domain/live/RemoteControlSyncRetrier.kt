package com.belnerel.liveassistant.domain.live

import android.content.Context
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorSyncStateStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossBackendHttpException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

/**
 * 音速遥控同步失败后的退避重试。待同步项存在 [DirectorSyncStateStore]（pendingRemoteControl*），
 * 每个待同步项有一个操作 id；同一时刻只跑一个重试循环（[retryJob]）。
 */
object RemoteControlSyncRetrier {
    /** 在跑的重试循环：归属账号、操作 id、协程。 */
    class RetryJob(val accountId: String, val operationId: String, val job: Job)

    internal val mutex = Mutex()
    internal var retryJob: RetryJob? = null
    /** 第 n 次失败后等 backoffMs[n-1]，超出取最后一项。 */
    internal val backoffMs = listOf(2_000L, 5_000L, 15_000L, 30_000L, 60_000L)
    internal val _conflictMessage = MutableStateFlow<String?>(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun scheduleRetry(context: Context, speed: Float, baseRevision: Long) =
        com.belnerel.liveassistant.domain.live.scheduleRetry(context, speed, baseRevision)

    fun cancelPending(context: Context) {
        scope.launch { com.belnerel.liveassistant.domain.live.cancelPending(context) }
    }

    suspend fun resumePending(context: Context) = com.belnerel.liveassistant.domain.live.resumePending(context)

    suspend fun clearPendingForAccount(appContext: Context, accountId: String) =
        com.belnerel.liveassistant.domain.live.clearPendingForAccount(accountId, appContext)

    /** 有待同步项时起重试循环；同一操作已在跑则不重复起。 */
    internal suspend fun runRetryLoop(context: Context) {
        val state = runCatching { DirectorSyncStateStore(context).state() }.getOrNull() ?: return
        val opId = state.pendingRemoteControlOperationId
        val accountId = state.pendingRemoteControlAccountId
        if (state.pendingRemoteControlSpeed == null || opId.isBlank() || accountId.isBlank()) return
        mutex.withLock {
            val running = retryJob
            if (running != null && running.operationId == opId && running.job.isActive) return
            running?.job?.cancel()
            retryJob = RetryJob(accountId, opId, scope.launch { runRetryLoopJob(context, opId, accountId) })
        }
    }

    internal suspend fun retryLoopBody(context: Context, opId: String, accountId: String) {
        val store = DirectorSyncStateStore(context)
        try {
            while (true) {
                val state = store.state()
                // Cancelled, replaced by a newer change, or cleared at logout.
                if (state.pendingRemoteControlOperationId != opId) return
                val speed = state.pendingRemoteControlSpeed ?: return
                delay((state.pendingRemoteControlRetryAt - System.currentTimeMillis()).coerceAtLeast(0L))
                val settings = BossBackendSettingsStore(context).settingsFlow.first()
                // Another account (or none) is logged in: stop; the pending change stays with its account.
                if (settings.accountId != accountId || settings.baseUrl.isBlank() || settings.token.isBlank()) return
                val result = BossBackendClient().updateDirectorRemoteControl(
                    baseUrl = settings.baseUrl,
                    token = settings.token,
                    patch = JSONObject().put("speed", speed.toDouble()).put("baseRevision", state.pendingRemoteControlBaseRevision),
                )
                val error = result.exceptionOrNull()
                val conflict = error is BossBackendHttpException && error.statusCode == 409
                if (error == null || conflict) {
                    if (conflict) {
                        _conflictMessage.value = "遥控状态已在其他端更新，本机音速未同步，请刷新网页端"
                    } else {
                        runCatching { RemoteControlApplier.apply(context, result.getOrNull()) }
                    }
                    store.update { s ->
                        if (s.pendingRemoteControlOperationId != opId) s else s.copy(
                            pendingRemoteControlSpeed = null,
                            pendingRemoteControlBaseRevision = 0L,
                            pendingRemoteControlRetryAt = 0L,
                            pendingRemoteControlAttempts = 0,
                            pendingRemoteControlOperationId = "",
                            pendingRemoteControlAccountId = "",
                        )
                    }
                    return
                }
                store.update { s ->
                    if (s.pendingRemoteControlOperationId != opId) s else s.copy(
                        pendingRemoteControlAttempts = s.pendingRemoteControlAttempts + 1,
                        pendingRemoteControlRetryAt = System.currentTimeMillis() +
                            backoffMs[s.pendingRemoteControlAttempts.coerceIn(0, backoffMs.lastIndex)],
                    )
                }
            }
        } finally {
            val self = coroutineContext[Job]
            withContext(NonCancellable) {
                mutex.withLock { if (retryJob?.job === self) retryJob = null }
            }
        }
    }
}
