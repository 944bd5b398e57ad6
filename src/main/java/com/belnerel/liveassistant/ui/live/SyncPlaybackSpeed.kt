/*
 * Applies a new playback speed locally, then tries to push it to the backend's remote-control
 * state. The local update comes first and always runs. The server sync is skipped when settings
 * can't be read or lack a base URL or token. The patch carries the last applied remote revision.
 * On success the returned control is applied locally; a 409 is only reported to the user, and any
 * other failure schedules a retry.
 */
package com.belnerel.liveassistant.ui.live

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorSyncStateStore
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossBackendHttpException
import com.belnerel.liveassistant.domain.live.RemoteControlApplier
import com.belnerel.liveassistant.domain.live.RemoteControlSyncRetrier

import kotlinx.coroutines.flow.first

import org.json.JSONObject

internal suspend fun syncPlaybackSpeed(
    terminalStore: SoftwareDirectorTerminalStore,
    backendClient: BossBackendClient,
    pendingPlaybackSpeedState: MutableState<Float>,
    backendSettingsStore: BossBackendSettingsStore,
    context: Context,
    feedbackState: MutableState<String>
) {
    terminalStore.updatePlaybackSpeed(pendingPlaybackSpeedState.value)
    // Any exception while reading settings becomes null and ends the function silently, with no
    // feedback.
    val settings = runCatching { backendSettingsStore.settingsFlow.first() }.getOrNull() ?: return
    if (settings.baseUrl.isBlank() || settings.token.isBlank()) return
    // Falls back to revision 0 when the local sync state can't be read.
    val baseRevision = runCatching {
        DirectorSyncStateStore(context.applicationContext).state().appliedRemoteControlRevision
    }.getOrDefault(0L)
    backendClient.updateDirectorRemoteControl(
        baseUrl = settings.baseUrl,
        token = settings.token,
        patch = JSONObject()
            .put("speed", pendingPlaybackSpeedState.value.toDouble().coerceIn(0.8, 1.5))
            .put("baseRevision", baseRevision)
    ).onSuccess { control ->
        runCatching { RemoteControlApplier.apply(context.applicationContext, control) }
            .onFailure { Log.w("BossConsole", "音速遥控应用返回状态失败", it) }
        Log.i("BossConsole", "音速遥控已同步 revision=${control.revision} speed=${control.speed}")
    }.onFailure { error ->
        // The speed change already applies locally; only the server sync failed.
        if (error is BossBackendHttpException && error.statusCode == 409) {
            feedbackState.value = "音速已调整（本机生效）；遥控状态已在其他端更新，请刷新网页端"
            Log.w("BossConsole", "音速遥控 409 冲突", error)
        } else {
            feedbackState.value = "音速已调整（本机生效）；遥控同步失败，将自动重试"
            Log.w("BossConsole", "音速遥控同步失败，已调度重试", error)
            // The retry gets the raw pending speed and the same base revision that was sent.
            RemoteControlSyncRetrier.scheduleRetry(
                context = context.applicationContext,
                speed = pendingPlaybackSpeedState.value,
                baseRevision = baseRevision
            )
        }
    }
}
