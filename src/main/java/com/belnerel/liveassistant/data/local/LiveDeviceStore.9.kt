package com.belnerel.liveassistant.data.local

import android.content.Context
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem
import com.belnerel.liveassistant.domain.model.LivePlaybackState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LiveDeviceStore(
    private val context: Context,
) {
    /**
     * SupervisorJob keeps one device's failed job from cancelling the jobs of other devices.
     */
    private val playbackScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Each job map is guarded by its own lock, since jobs start and stop from different
     * coroutines.
     */
    private val progressJobs = mutableMapOf<String, Job>()
    private val coldLoopJobs = mutableMapOf<String, Job>()
    private val scheduledBroadcastJobs = mutableMapOf<String, Job>()

    /**
     * Blank current text yields null, and the id takes the current time in milliseconds.
     */
    private fun LivePlaybackState.toCurrentQueueItem(): LivePlaybackQueueItem? {
        val state = this
        if (state.currentText.isBlank()) {
            return null
        }
        return LivePlaybackQueueItem(
            id = "runtime_recover_${System.currentTimeMillis()}",
            moduleName = state.currentModuleName,
            text = state.currentText,
            sourcePackName = state.currentSourcePackName,
            sourceLineNumber = state.currentSourceLineNumber,
            sceneType = state.currentSceneType,
            audioPath = state.currentAudioPath,
            audioUrl = state.currentAudioUrl,
            resolvedAudioUrl = state.currentResolvedAudioUrl,
            durationSeconds = state.durationSeconds,
        )
    }

    private fun LivePlaybackState.toHistoryQueueItem(): LivePlaybackQueueItem? {
        val state = this
        if (state.currentText.isBlank()) {
            return null
        }
        return LivePlaybackQueueItem(
            id = "history_${System.currentTimeMillis()}",
            moduleName = state.currentModuleName,
            text = state.currentText,
            sourcePackName = state.currentSourcePackName,
            sourceLineNumber = state.currentSourceLineNumber,
            sceneType = state.currentSceneType,
            audioPath = state.currentAudioPath,
            audioUrl = state.currentAudioUrl,
            resolvedAudioUrl = state.currentResolvedAudioUrl,
            durationSeconds = state.durationSeconds,
        )
    }

    private fun cancelProgressJob(deviceId: String) {
        synchronized(progressJobs) {
            progressJobs.remove(deviceId)?.cancel()
        }
    }

    private fun scheduleNextColdRound(deviceId: String) {
        synchronized(coldLoopJobs) {
            val existing = coldLoopJobs[deviceId]
            // A new round is launched only when none is pending or running, so repeated calls
            // within the 5 s wait do not stack refills.
            if (existing == null || !existing.isActive) {
                coldLoopJobs[deviceId] = playbackScope.launch {
                    delay(5_000)
                    refillColdRound(deviceId)
                }
            }
        }
    }

    private fun cancelColdLoopJob(deviceId: String) {
        synchronized(coldLoopJobs) {
            coldLoopJobs.remove(deviceId)?.cancel()
        }
    }

    private fun startScheduledBroadcasts(deviceId: String, configId: String) {
        synchronized(scheduledBroadcastJobs) {
            // Any earlier loop for the device is cancelled first, so only one scheduled-broadcast
            // loop runs per device.
            scheduledBroadcastJobs.remove(deviceId)?.cancel()
            scheduledBroadcastJobs[deviceId] = playbackScope.launch {
                val lastPlayedAt = mutableMapOf<String, Long>()
                val intervalSeconds = mutableMapOf<String, Int>()
                // Runs once a second until the device is gone, stops running or switches to
                // another config; any of these ends the loop and it is not restarted here.
                while (isActive) {
                    val currentDevice = devicesFlow.first().find { it.id == deviceId }
                    if (currentDevice == null || !currentDevice.isRunning || currentDevice.selectedConfigId != configId) {
                        break
                    }
                    val store = DirectorTtsModuleStore(context.applicationContext)
                    val modules = store.modulesFlow(configId).first()
                        .filter { it.enabled && it.moduleKey in setOf("closing_deal", "timed_broadcast") }
                    val nowMs = System.currentTimeMillis()
                    for (module in modules) {
                        // A zero or negative interval is treated as one second.
                        val seconds = module.intervalSeconds.coerceAtLeast(1)
                        val moduleKey = module.moduleKey
                        // A new or changed interval restarts the countdown without playing.
                        if (intervalSeconds[moduleKey] != seconds) {
                            intervalSeconds[moduleKey] = seconds
                            // The map holds the next due time, so the first play comes a full
                            // interval after start or after an interval change. With 30 seconds,
                            // the module first plays about 30 s later, then every 30 s.
                            lastPlayedAt[moduleKey] = nowMs + seconds * 1000L
                            continue
                        }
                        val dueAt = lastPlayedAt[moduleKey] ?: (nowMs + seconds * 1000L).also {
                            lastPlayedAt[moduleKey] = it
                        }
                        // With the one-second tick, a module can play up to about a second after
                        // it falls due.
                        if (nowMs < dueAt) {
                            continue
                        }
                        val nextDueAt = nowMs + seconds * 1000L
                        lastPlayedAt[moduleKey] = nextDueAt
                        when (moduleKey) {
                            "closing_deal" -> playScheduledPromotion(deviceId, configId, module.items)
                            "timed_broadcast" -> playScheduledTimeReport(deviceId, configId, module.items)
                        }
                    }
                    delay(1_000)
                }
            }
        }
    }

    private fun cancelScheduledBroadcasts(deviceId: String) {
        synchronized(scheduledBroadcastJobs) {
            scheduledBroadcastJobs.remove(deviceId)?.cancel()
        }
    }

    private fun playableFixedPath(item: DirectorTtsModuleItem): String {
        // Returns an empty string when the path is blank or does not name an existing file.
        return item.primaryAudioPath.takeIf { it.isNotBlank() && File(it).isFile }.orEmpty()
    }

    private suspend fun playScheduledPromotion(deviceId: String, configId: String, items: List<DirectorTtsModuleItem>) {
        val candidates = items
            .filter { it.enabled && it.mode == DirectorTtsItemMode.FIXED_AUDIO }
            .mapNotNull { item -> playableFixedPath(item).takeIf { it.isNotBlank() }?.let { item to it } }
        // Nothing is enqueued when no enabled fixed-audio item has a playable file.
        if (candidates.isEmpty()) return
        // The candidate is chosen by the current time modulo the candidate count.
        val selected = candidates[(System.currentTimeMillis() % candidates.size).toInt()]
        enqueueScheduledItem(
            deviceId,
            configId,
            LivePlaybackQueueItem(
                id = "scheduled_promo_${selected.first.id}_${System.currentTimeMillis()}",
                moduleName = "促单设置",
                text = selected.first.displayText,
                sceneType = "SALES_PUSH",
                audioPath = selected.second,
            ),
        )
    }

}
