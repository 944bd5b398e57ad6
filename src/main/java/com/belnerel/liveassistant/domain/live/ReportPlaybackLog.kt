package com.belnerel.liveassistant.domain.live

import android.content.Context
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import kotlinx.coroutines.flow.first

suspend fun reportPlaybackLog(ctx: Context, sessionId: String, request: LiveAudioPlaybackRequest, text: String) {
    runCatching {
        val settingsStore = BossBackendSettingsStore(ctx)
        val settings = settingsStore.settingsFlow.first()
        if (settings.baseUrl.isBlank() || settings.token.isBlank()) return
        DanmakuPollingManager.leaseSnapshot().let { lease ->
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
