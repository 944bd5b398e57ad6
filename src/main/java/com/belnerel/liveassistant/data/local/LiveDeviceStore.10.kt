package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class LiveDeviceStore(
    private val context: Context,
    private val playbackScope: CoroutineScope,
    private val devicesFlow: Flow<List<LiveDeviceConfig>>,
) {
    private companion object

    private suspend fun playScheduledTimeReport(
        deviceId: String,
        configId: String,
        items: List<DirectorTtsModuleItem>,
    ) {
        // Only the first enabled FULL_TTS item is spoken; any later matching items are ignored.
        val text = items.firstOrNull { item ->
            item.enabled && item.mode == DirectorTtsItemMode.FULL_TTS
        }?.templateText?.trim().orEmpty()
        // A blank template, missing backend URL or token, or no voice for this config each end the
        // report silently.
        if (text.isBlank()) return
        val settings = BossBackendSettingsStore(context.applicationContext).settingsFlow.first()
        if (settings.baseUrl.isBlank() || settings.token.isBlank()) return
        val voiceId = DirectorBasicSettingsStore(context.applicationContext).settingsFlow.first()
            .firstOrNull { it.configId == configId }?.voiceId.orEmpty()
        if (voiceId.isBlank()) return
        val item = LivePlaybackQueueItem(
            id = "scheduled_time_${System.currentTimeMillis()}",
            planType = "定时播报",
            text = text,
            sceneType = "LIVE_TIME_REPORT",
            audioPath = "",
        )
        // The timestamp keeps repeated reports from one device from sharing a request id.
        val requestId = "device_${deviceId}_scheduled_time_${System.currentTimeMillis()}"
        LiveAudioPlaybackCoordinator.enqueue(
            LiveAudioPlaybackRequest(
                id = requestId,
                sceneType = LiveAudioSceneType.LIVE_TIME_REPORT,
                configId = configId,
                text = text,
                remoteAudioPath = "",
                // The time report is dropped if it cannot start within 20 seconds.
                expiresAtMs = System.currentTimeMillis() + 20_000L,
                onCompleted = {
                    playbackScope.launch {
                        resumeColdIfNoQueuedAudio(deviceId, item)
                    }
                },
                onError = {
                    playbackScope.launch {
                        resumeColdIfNoQueuedAudio(deviceId, item)
                    }
                },
                baseUrl = settings.baseUrl,
                token = settings.token,
                voiceId = voiceId,
                ttsScene = "LIVE_TIME_REPORT",
            ),
        )
    }

    private fun enqueueScheduledItem(deviceId: String, configId: String, item: LivePlaybackQueueItem) {
        // Unlike the time report, this id has no timestamp, so the same item on the same device
        // always gets the same id.
        val requestId = "device_${deviceId}_${item.id}"
        // An unknown scene string falls back to SALES_PUSH instead of throwing.
        val sceneType = runCatching { LiveAudioSceneType.valueOf(item.sceneType) }
            .getOrDefault(LiveAudioSceneType.SALES_PUSH)
        LiveAudioPlaybackCoordinator.enqueue(
            LiveAudioPlaybackRequest(
                id = requestId,
                sceneType = sceneType,
                configId = configId,
                text = item.text,
                remoteAudioPath = item.audioPath,
                onStart = {
                    playbackScope.launch { cancelProgressJob(deviceId) }
                },
                onCompleted = {
                    playbackScope.launch { resumeColdIfNoQueuedAudio(deviceId, item) }
                },
                onError = {
                    playbackScope.launch { resumeColdIfNoQueuedAudio(deviceId, item) }
                },
            ),
        )
    }

    internal suspend fun resumeColdIfNoQueuedAudio(deviceId: String, item: LivePlaybackQueueItem) {
        // The 250 ms wait comes before the snapshot, so a request enqueued in that window keeps
        // the cold queue from advancing.
        delay(250)
        val snapshot = LiveAudioPlaybackCoordinator.snapshot()
        // Completion and error both land here, so a failed clip still advances the queue once
        // nothing else is active.
        if (!snapshot.hasActiveRequest) {
            advancePlaybackQueue(deviceId, item.audioPath, item.text)
        }
    }

    private suspend fun refillColdRound(deviceId: String) {
        val device = devicesFlow.first().firstOrNull { it.id == deviceId } ?: return
        if (!device.isRunning) return
        val config = activeCatalogConfig(device.selectedConfigId) ?: return
        // Here an empty voice id does not stop the refill; it is passed on as is.
        val voiceId = DirectorBasicSettingsStore(context.applicationContext)
            .settingsFlow
            .first()
            .firstOrNull { it.configId == config.id }
            ?.voiceId
            .orEmpty()
        val coldRound = buildPlayableColdQueue(config, voiceId)
        if (coldRound.isEmpty()) return
        // With no history this is an empty string.
        val lastText = device.playbackState.history.firstOrNull()?.text.orEmpty()
        val coldSceneConfig = DirectorTtsModuleStore(context.applicationContext)
            .modulesFlow(config.id)
            .first()
            .firstOrNull { it.moduleKey == "cold_scene" }
        val orderedRound = orderColdQueue(coldRound, coldSceneConfig?.playMode, lastText)
        val first = orderedRound.first()
        // The new round is stored before playback starts, so the saved state already names the
        // item being played.
        context.liveDeviceDataStore.edit { preferences ->
            preferences.refillColdRoundUpdate(deviceId, first, orderedRound)
        }
        playQueueItem(deviceId, first)
    }

    private fun releaseDevicePlayer(deviceId: String) {
        cancelProgressJob(deviceId)
        // This clears every queued request in the coordinator, not only this device's.
        LiveAudioPlaybackCoordinator.stopAndClear()
    }
}
