package com.belnerel.liveassistant.domain.live

import android.content.Context
import android.util.Log
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.DirectorSyncStateStore
import com.belnerel.liveassistant.data.local.PendingAck
import com.belnerel.liveassistant.data.local.clearAdminAckIfMatches
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal suspend fun ackWebAdminEventSync(
    eventId: String,
    backend: BossBackendSettings,
    appContext: Context,
    scope: CoroutineScope,
) {
    val ack = PendingAck(
        kind = "cloud",
        configId = "*",
        ids = listOf(eventId),
        accountId = backend.accountId,
    )
    // Store the pending ack before the request, so a failed or interrupted send leaves it saved
    // for retry. A storage error here does not stop the network ack.
    runCatching {
        DirectorSyncStateStore(appContext).update { state ->
            state.copy(adminAck = ack)
        }
    }
    val ok = DanmakuPollingManager.acknowledgeCloudEvents(appContext, backend, "*", listOf(eventId))
    // On failure the stored ack stays in place for a later retry.
    if (!ok) {
        Log.w("BossDanmaku", "ack admin event 失败，保留待重试: id=$eventId")
        scope.cancel()
        return
    }
    runCatching {
        // Clears only if the stored ack still matches, so a different ack saved meanwhile is kept.
        DirectorSyncStateStore(appContext).update { clearAdminAckIfMatches(it, ack) }
    }
    Log.i("BossDanmaku", "ack admin event 成功: id=$eventId")
    scope.cancel()
}
