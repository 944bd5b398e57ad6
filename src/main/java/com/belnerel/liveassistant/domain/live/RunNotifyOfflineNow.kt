package com.belnerel.liveassistant.domain.live

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal suspend fun runNotifyOfflineNow(scope: CoroutineScope, context: Context) {
    runCatching {
        DanmakuPollingManager.notifyOffline(context.applicationContext)
    }
    scope.cancel()
}
