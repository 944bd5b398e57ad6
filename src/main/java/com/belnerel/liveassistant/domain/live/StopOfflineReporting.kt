package com.belnerel.liveassistant.domain.live

import android.content.Context
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorSyncStateStore
import com.belnerel.liveassistant.data.local.PendingStopAck
import com.belnerel.liveassistant.data.local.clearStopAckIfMatches
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossBackendHttpException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * 关闭直播后的异步汇报收尾：告知服务端下播；有 stop 指令时持久化并重试 stop_ack，
 * 否则重试释放导播租约；随后上报 stop 事件、清理导播租约状态。各步骤的失败均被忽略。
 */
internal suspend fun stopOfflineReporting(
    leaseTokenSnapshot: String,
    stopCommandSnapshot: String,
    leaseEpochSnapshot: Long,
    sessionSnapshot: String,
    offlineScope: CoroutineScope,
    ctx: Context
) {
    runCatching {
        DanmakuPollingManager.notifyOfflineWithLease(
            context = ctx,
            epochId = leaseEpochSnapshot,
            token = leaseTokenSnapshot
        )
    }
    // With a blank lease token there is no lease to release or ack, so the backend calls and the
    // lease-state clear are both skipped.
    if (leaseTokenSnapshot.isNotBlank()) {
        val settings = runCatching { BossBackendSettingsStore(ctx).settingsFlow.first() }.getOrNull()
        // Without a base URL and token no backend call is made, but the stop event below is still
        // reported.
        if (settings != null && settings.baseUrl.isNotBlank() && settings.token.isNotBlank()) {
            if (stopCommandSnapshot.isBlank()) {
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
                    // A 409 also ends the retries, the same as success; any other failure is
                    // retried, up to five attempts.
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
                    stopAckId = stopCommandSnapshot,
                    epochId = leaseEpochSnapshot,
                    token = leaseTokenSnapshot,
                    savedAtSessionId = sessionSnapshot
                )
                // The ack is stored before the first attempt and cleared only on success, so it
                // stays pending if all eight attempts fail.
                runCatching { DirectorSyncStateStore(ctx).update { it.copy(stopAck = ack) } }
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
                                // This clears only the ack saved above, so a different pending ack
                                // is not wiped.
                                it.clearStopAckIfMatches(ack)
                            }
                        }
                        break
                    }
                    // Same backoff as above (2s, 4s, then 6s); every failure is retried here, with
                    // no status-code exception.
                    delay((1000L shl (attempt + 1).coerceAtMost(3)).coerceAtMost(6000))
                }
            }
        }
    }
    runCatching { DanmakuPollingManager.reportDirectorEvent(ctx, "stop", sessionSnapshot) }
    if (leaseTokenSnapshot.isNotBlank()) {
        // Matching on session, epoch and token leaves a newer lease untouched.
        DirectorLeaseStateHolder.clearIfMatches(sessionSnapshot, leaseEpochSnapshot, leaseTokenSnapshot)
    }
    // Cancelled last, after every step has been tried, whatever its outcome.
    offlineScope.cancel()
}
