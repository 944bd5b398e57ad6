package com.belnerel.liveassistant.domain.live

import android.content.Context
import com.belnerel.liveassistant.data.local.DirectorSyncStateStore
import com.belnerel.liveassistant.data.local.clearStateIfSameSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * 关闭直播时清理磁盘上属于本会话的导播同步状态（失败忽略），随后 cancel 这个一次性 scope。
 */
internal suspend fun clearSessionState(
    clearScope: CoroutineScope,
    ctx: Context,
    sessionSnapshot: String
) {
    // Only state belonging to this session is cleared; a failure is swallowed so the scope below
    // is still cancelled.
    runCatching {
        DirectorSyncStateStore(ctx).update { current ->
            clearStateIfSameSession(current, sessionSnapshot)
        }
    }
    clearScope.cancel()
}
