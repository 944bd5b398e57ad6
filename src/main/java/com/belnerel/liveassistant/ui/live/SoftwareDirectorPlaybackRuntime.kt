package com.belnerel.liveassistant.ui.live

import android.content.Context
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.GeneratedAudioPlaybackStore
import com.belnerel.liveassistant.data.local.RuntimeInstructionExecutionStore
import com.belnerel.liveassistant.data.local.RuntimeInstructionStore
import com.belnerel.liveassistant.data.local.SessionGeneratedAudioStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackExecutor
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import com.belnerel.liveassistant.domain.audio.LiveSessionValidityChecker
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionExecutionCoordinator
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionExecutionRuntime
import com.belnerel.liveassistant.domain.audio.RuntimeInstructionExecutionRuntimeRegistry
import com.belnerel.liveassistant.domain.audio.toRuntimePlaybackPolicy
import com.belnerel.liveassistant.domain.live.RemoteControlApplier
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsPlayMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

object SoftwareDirectorPlaybackRuntime {
    /**
     * SupervisorJob keeps one failing feeder from cancelling the other loops and the override
     * re-apply. The scope itself is never cancelled; stop() cancels the jobs one by one.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var coldJob: Job? = null
    private var scheduledJob: Job? = null
    private var instructionJob: Job? = null
    /**
     * Both feeder loops run only while this equals their own terminal id. stop() and every new
     * start() change it, so a loop left from an earlier session exits at its next check.
     */
    @Volatile private var runningTerminalId: String = ""
    @Volatile private var runningConfigId: String = ""
    @Volatile private var adminPaused: Boolean = false
    @Volatile private var remoteToggleOverrides: Map<String, Boolean> = emptyMap()
    @Volatile private var remoteSpeedOverride: Float? = null
    @Volatile private var remotePitchOverride: Float? = null
    @Volatile private var remoteVoiceOverride: String? = null

    fun isRemoteEnabled(key: String, default: Boolean): Boolean {
        return remoteToggleOverrides[key] ?: default
    }

    /**
     * Stores the remote toggle map and the clamped speed / pitch / voice
     * overrides. An empty toggle map keeps the previous toggles.
     */
    fun applyRemoteControl(
        toggles: Map<String, Boolean>,
        speed: Double?,
        pitch: Double?,
        voice: String?,
    ) {
        if (toggles.isNotEmpty()) remoteToggleOverrides = toggles
        // For example, 3.0 becomes 2.0 and 0.1 becomes 0.5. Unlike toggles, a null speed, pitch or
        // voice clears that override.
        remoteSpeedOverride = speed?.toFloat()?.coerceIn(0.5f, 2.0f)
        remotePitchOverride = pitch?.toFloat()?.coerceIn(0.5f, 2.0f)
        remoteVoiceOverride = voice?.takeIf { it.isNotBlank() }
    }

    fun currentRemoteSpeed(): Float? = remoteSpeedOverride
    fun currentRemotePitch(): Float? = remotePitchOverride
    fun currentRemoteVoice(): String? = remoteVoiceOverride

    fun start(context: Context, terminalId: String, config: DirectorConfig) {
        // stop() clears the override fields, so every re-apply below has to come after it.
        stop()
        // Set before the loops launch, otherwise their while condition fails on the first pass.
        runningTerminalId = terminalId
        runningConfigId = config.id
        LiveAudioPlaybackCoordinator.configure(context.applicationContext)
        // Re-assert the cached remote overrides first, then do the persisted
        // re-apply and the saved speed fallback in the background.
        RemoteControlApplier.reapplyCachedRuntimeOverrides()
        scope.launch {
            val ok = runCatching {
                RemoteControlApplier.reapplyPersistedRuntimeOverrides(context.applicationContext)
            }.getOrDefault(false)
            // A thrown exception counts as failure here, so the saved voice speed is applied
            // instead.
            if (ok) return@launch
            // Last-resort fallback: use the saved per-config voice speed.
            val speed = runCatching {
                DirectorBasicSettingsStore(context.applicationContext).settingsFlow.first()
                    .firstOrNull { it.configId == config.id }?.voiceSpeed
                    ?.toFloatOrNull()?.coerceIn(0.5f, 2.0f)
            }.getOrNull()
            if (speed != null) LiveAudioPlaybackCoordinator.setDefaultPlaybackSpeed(speed)
        }
        coldJob = scope.launch { feedColdScene(context.applicationContext, terminalId, config) }
        scheduledJob = scope.launch { runScheduledModules(context.applicationContext, terminalId, config) }
        instructionJob = scope.launch { runInstructions(context.applicationContext, terminalId) }
    }

    fun stop() {
        RuntimeInstructionExecutionRuntimeRegistry.stopSession(runningTerminalId)
        runningTerminalId = ""
        adminPaused = false
        // The remote override layer only lives while a terminal is running;
        // clear it on stop so the next session starts clean.
        remoteToggleOverrides = emptyMap()
        remoteSpeedOverride = null
        remotePitchOverride = null
        remoteVoiceOverride = null
        coldJob?.cancel()
        coldJob = null
        scheduledJob?.cancel()
        scheduledJob = null
        instructionJob?.cancel()
        instructionJob = null
        LiveAudioPlaybackCoordinator.stopAndClear()
    }

    /**
     * The session's instruction runtime, registered and recovered under the terminal id (the
     * session id its stop uses). It answers the session's comments while an instruction is active
     * (replyUnderInstruction); the instruction itself is announced by the admin broadcast alone.
     */
    private fun runInstructions(context: Context, terminalId: String) {
        val runtime = RuntimeInstructionExecutionRuntime(BossBackendClient(), RuntimeInstructionStore(context),
            RuntimeInstructionExecutionStore(context), SessionGeneratedAudioStore(context), GeneratedAudioPlaybackStore(context),
            object : LiveSessionValidityChecker {
                override fun isCurrentSessionActive(liveSessionId: String?, configId: String?, deviceId: String?) =
                    liveSessionId == runningTerminalId
            }, context.filesDir, LiveAudioPlaybackExecutor(context))
        runtime.register(terminalId)
        runtime.recover(terminalId)
    }

    /**
     * A comment the session answers while an instruction for the running terminal is active: the
     * session runtime's coordinator writes the reply to it under the instruction, voices it and
     * stages its playback. Null when no session runs or no instruction is active.
     */
    suspend fun replyUnderInstruction(context: Context, comment: String): RuntimeInstructionExecutionCoordinator.StartResult? {
        val terminalId = runningTerminalId
        val configId = runningConfigId
        val runtime = RuntimeInstructionExecutionRuntimeRegistry.get(terminalId) ?: return null
        val instruction = RuntimeInstructionStore(context).getActiveForDevice(terminalId, configId) ?: return null
        val backend = BossBackendSettingsStore(context).settingsFlow.first()
        val voiceId = DirectorBasicSettingsStore(context).settingsFlow.first().firstOrNull { it.configId == configId }?.voiceId
        return runtime.coordinator.execute(RuntimeInstructionExecutionCoordinator.Request(instruction.instructionId, configId,
            terminalId, terminalId, backend.baseUrl, backend.token, viewerMessage = comment,
            voiceId = voiceId.orEmpty().ifBlank { "default_female" }))
    }

    /**
     * Pauses the cold / sales / timed feeders and clears the playback queue.
     * This only flips the feeding gate; the runtime loops are not torn down.
     */
    fun pauseForAdminInstruction() {
        // The flag is set before clearing so the next loop pass stops feeding rather than
        // refilling the queue.
        adminPaused = true
        LiveAudioPlaybackCoordinator.stopAndClear()
    }

    fun resumeFromAdminInstruction() {
        // Nothing is restarted. The loops resume within one polling delay (250 ms for cold, 1 s
        // for scheduled).
        adminPaused = false
    }

    private suspend fun feedColdScene(context: Context, terminalId: String, config: DirectorConfig) {
        var hasEnqueued = false
        var rrIndex = 0
        var lastPickedId = ""
        var lastTickLogAtMs = 0L
        // Exits on cancellation or as soon as another terminal is started or stop() runs.
        while (scope.isActive && runningTerminalId == terminalId) {
            if (adminPaused) { kotlinx.coroutines.delay(250); continue }
            if (!isRemoteEnabled("cold", true)) {
                // A disabled feeder must not keep audio queued. Clear pending so
                // toggling off drains the queue.
                LiveAudioPlaybackCoordinator.clearPendingScene(LiveAudioSceneType.COLD_SCENE)
                kotlinx.coroutines.delay(250)
                continue
            }
            // Store and module are re-read on each pass, so module edits apply without a restart.
            val modules = DirectorTtsModuleStore(context).modulesFlow(config.id).first()
            val module = modules.firstOrNull { it.moduleKey == "cold_scene" }
            // Refresh the cold-interrupt overrides from the module store every loop iteration.
            LiveAudioPlaybackCoordinator.setColdInterruptOverrides(
                mapOf(config.id to (module?.canBeInterrupted ?: false)),
            )
            if (module == null || !module.enabled) {
                LiveAudioPlaybackCoordinator.clearPendingScene(LiveAudioSceneType.COLD_SCENE)
                kotlinx.coroutines.delay(250)
                continue
            }
            val playable = (module.items ?: emptyList()).filter { item ->
                item.enabled && item.mode == DirectorTtsItemMode.FIXED_AUDIO
            }.mapNotNull { item ->
                playablePath(item)?.let { path -> item to path }
            }
            // An empty list leaves already queued cold audio in place and retries more slowly.
            if (playable.isEmpty()) {
                kotlinx.coroutines.delay(2_000)
                continue
            }
            val now = System.currentTimeMillis()
            val pending = LiveAudioPlaybackCoordinator.pendingCountFor(LiveAudioSceneType.COLD_SCENE)
            val activeScene = LiveAudioPlaybackCoordinator.currentSceneType()
            val hasReadyOther = LiveAudioPlaybackCoordinator.hasReadyPendingOtherThan(LiveAudioSceneType.COLD_SCENE)
            // At most one cold item is pending at a time. None is added while cold audio plays or
            // another scene is ready to play.
            val canEnqueue = pending == 0 &&
                activeScene != LiveAudioSceneType.COLD_SCENE &&
                !hasReadyOther
            if (canEnqueue) {
                // The first enqueue, and any enqueue after a non-cold scene, goes
                // out at once. After a cold scene the coordinator must have been
                // idle for the module's idle seconds.
                val idleSeconds = module.idleSecondsBeforeStart.coerceIn(1, 3600)
                // subtract player-tail compensation so the effective gap after the
                // actual audible end is accurate
                val requiredMs = (idleSeconds * 1000L - COLD_TAIL_COMPENSATION_MS).coerceAtLeast(0L)
                val lastCompleted = LiveAudioPlaybackCoordinator.lastCompletedSceneType()
                val idleSince = LiveAudioPlaybackCoordinator.idleSinceMs()
                val gapSatisfied = !hasEnqueued ||
                    lastCompleted != LiveAudioSceneType.COLD_SCENE ||
                    (idleSince > 0L && now - idleSince >= requiredMs)
                if (!gapSatisfied) {
                    // surface the gap-wait at most once every 4s
                    if (now - lastTickLogAtMs >= 4_000L) {
                        lastTickLogAtMs = now
                        android.util.Log.i("BossCold", "cold gap-wait n=${playable.size} lastScene=$lastCompleted idleSince=$idleSince required=${requiredMs}ms")
                    }
                }
                if (gapSatisfied) {
                    val mode = module.playMode
                    android.util.Log.i("BossCold", "cold enqueue n=${playable.size} lastScene=$lastCompleted idleSince=$idleSince required=${requiredMs}ms mode=$mode")
                    val (item, path) = when (mode) {
                        DirectorTtsPlayMode.RANDOM -> {
                            // Avoid back-to-back repeats by excluding the last-picked id.
                            val pool = if (playable.size > 1) playable.filter { it.first.id != lastPickedId } else playable
                            val chosen = pool.ifEmpty { playable }.random()
                            lastPickedId = chosen.first.id
                            chosen
                        }
                        else -> {
                            // The modulo keeps the index valid when items are added or removed
                            // between passes.
                            val chosen = playable[rrIndex % playable.size]
                            rrIndex++
                            chosen
                        }
                    }
                    LiveAudioPlaybackCoordinator.enqueue(
                        LiveAudioPlaybackRequest(
                            id = "terminal_${terminalId}_cold_${item.id}_${UUID.randomUUID()}",
                            sceneType = LiveAudioSceneType.COLD_SCENE,
                            configId = config.id,
                            text = item.displayText,
                            localAudioPath = path,
                            runtimePolicy = module.toRuntimePlaybackPolicy(),
                        ),
                    )
                    hasEnqueued = true
                }
            }
            kotlinx.coroutines.delay(250)
        }
    }

    private suspend fun runScheduledModules(context: Context, terminalId: String, config: DirectorConfig) {
        val nextSalesDueAtMs = mutableMapOf<String, Long>()
        val nextTimedBroadcastDueAtMs = mutableMapOf<String, Long>()
        // -1 never equals a coerced interval (at least 1), so the first enabled pass always seeds
        // the timer.
        var lastSalesIntervalSeconds = -1
        while (scope.isActive && runningTerminalId == terminalId) {
            if (adminPaused) {
                kotlinx.coroutines.delay(1_000)
                continue
            }
            val now = System.currentTimeMillis()
            val modules = DirectorTtsModuleStore(context).modulesFlow(config.id).first()
            // Read the latest catalog record so edits to statsTexts take effect;
            // fall back to the runtime config.
            val liveConfig = runCatching {
                DirectorConfigCatalogStore(context).catalogFlow.first()
                    .records.firstOrNull { it.configId == config.id }?.config
            }.getOrNull() ?: config
            // Eco mode (danmaku backoff) suspends the timed broadcast.
            val eco = com.belnerel.liveassistant.domain.live.DanmakuPollingManager.isEcoMode

            val salesModule = modules.firstOrNull { it.moduleKey == "closing_deal" }
            if (salesModule == null || !salesModule.enabled || !isRemoteEnabled("sales", true)) {
                // A disabled sales module drains its pending queue, and the next
                // re-enable starts from a clean state.
                LiveAudioPlaybackCoordinator.clearPendingScene(LiveAudioSceneType.SALES_PUSH)
                nextSalesDueAtMs.remove("closing_deal")
                lastSalesIntervalSeconds = -1
            } else {
                val intervalSeconds = salesModule.intervalSeconds.coerceAtLeast(1)
                // Force a fresh kickoff window when interval changes — otherwise
                // an old `nextSalesDueAtMs` value can leave the user waiting for the
                // OLD interval to elapse before the new one takes effect.
                if (lastSalesIntervalSeconds != intervalSeconds) {
                    // The map holds the next due time, not the last one. A fresh or changed
                    // interval delays the first push by one full interval, for example 60 s after
                    // enabling.
                    nextSalesDueAtMs[salesModule.moduleKey] = now + intervalSeconds * 1_000L
                    lastSalesIntervalSeconds = intervalSeconds
                }
                val salesDueAt = nextSalesDueAtMs[salesModule.moduleKey] ?: run {
                    val kickoff = now + intervalSeconds * 1_000L
                    nextSalesDueAtMs[salesModule.moduleKey] = kickoff
                    kickoff
                }
                // While a ready promo blocks interactive audio, the due time stays in the past, so
                // the push fires on the first tick after the block clears.
                if (now >= salesDueAt) {
                    if (!LiveAudioPlaybackCoordinator.hasReadyPromoBlockingInteractive()) {
                        // The timer re-arms only when no ready promo blocks interactive
                        // audio; otherwise the next tick retries without resetting.
                        nextSalesDueAtMs[salesModule.moduleKey] = now + intervalSeconds * 1_000L
                        enqueuePromotion(terminalId, config.id, salesModule.items)
                    }
                }
            }

            // The timed broadcast reads its interval and templates from
            // statsTexts. The first tick fires after 30s, then every interval;
            // an empty template list skips the enqueue.
            val statsLine = liveConfig.statsTexts
                .firstOrNull { it.startsWith("统计间隔秒数：") }
            // For example, "...：90" gives 90 and "...：30" gives 60 because of the 60 s floor. A
            // missing or unparsable value gives 180, and "300" is read as 180.
            val broadcastIntervalSeconds = (statsLine
                ?.substringAfter("统计间隔秒数：")
                ?.trim()
                ?.let { if (it == "300") "180" else it }
                ?.toIntOrNull() ?: 180).coerceAtLeast(60)
            val rawTemplates = liveConfig.statsTexts.filterNot { it.startsWith("统计间隔秒数：") }
            if (rawTemplates.isNotEmpty() && !eco && isRemoteEnabled("time", true)) {
                val broadcastKey = "timed_broadcast"
                // The first broadcast is due 30 s after this branch is first entered. The entry is
                // not removed when the broadcast is turned off, so a due time that has passed
                // fires at once on re-enable.
                val broadcastDueAt = nextTimedBroadcastDueAtMs[broadcastKey] ?: (now + 30_000L).also {
                    nextTimedBroadcastDueAtMs[broadcastKey] = it
                }
                if (now >= broadcastDueAt) {
                    // Re-armed before the enqueue attempt, so a report skipped for a blank
                    // template, missing backend or missing voice still waits a full interval.
                    nextTimedBroadcastDueAtMs[broadcastKey] = now + broadcastIntervalSeconds * 1_000L
                    // Synthesize a FULL_TTS item from each template.
                    val syntheticItems = rawTemplates.mapIndexed { index, text ->
                        DirectorTtsModuleItem(
                            id = "runtime_time_${index + 1}",
                            mode = DirectorTtsItemMode.FULL_TTS,
                            text = text,
                            templateText = text,
                            sortIndex = index,
                        )
                    }
                    // Only the first enabled FULL_TTS item is spoken. See enqueueTimeReport.
                    enqueueTimeReport(context, terminalId, liveConfig, syntheticItems)
                }
            } else {
                // Mirror the cold_scene hygiene: if the user flipped the toggle
                // off mid-flight, drain any queued timed-broadcast slot.
                LiveAudioPlaybackCoordinator.clearPendingScene(LiveAudioSceneType.LIVE_TIME_REPORT)
                if (rawTemplates.isEmpty()) {
                    android.util.Log.w("BossDanmaku", "timed: 未入队 interval=$broadcastIntervalSeconds templates=${rawTemplates.size} stats=${liveConfig.statsTexts.size}")
                }
            }

            kotlinx.coroutines.delay(1_000)
        }
    }

    private fun enqueuePromotion(
        terminalId: String,
        configId: String,
        items: List<DirectorTtsModuleItem>,
    ) {
        val fixed = items.filter { it.enabled && it.mode == DirectorTtsItemMode.FIXED_AUDIO }
            .mapNotNull { item ->
                val path = playablePath(item) ?: return@mapNotNull null
                item to path
            }
        if (fixed.isEmpty()) return
        // Pick an item from the wall clock.
        val index = (System.currentTimeMillis() % fixed.size).toInt()
        val (item, path) = fixed[index]
        LiveAudioPlaybackCoordinator.enqueue(
            LiveAudioPlaybackRequest(
                id = "terminal_${terminalId}_promo_${item.id}_${UUID.randomUUID()}",
                sceneType = LiveAudioSceneType.SALES_PUSH,
                configId = configId,
                text = item.displayText,
                localAudioPath = path,
                expiresAt = System.currentTimeMillis() + 5 * 60 * 1_000L,
            )
        )
    }

    private suspend fun enqueueTimeReport(
        context: Context,
        terminalId: String,
        config: DirectorConfig,
        items: List<DirectorTtsModuleItem>,
    ) {
        // Use the template text of the first enabled FULL_TTS item.
        val templateText = items
            .firstOrNull { it.enabled && it.mode == DirectorTtsItemMode.FULL_TTS }
            ?.templateText
            .orEmpty().trim()
        if (templateText.isBlank()) {
            android.util.Log.w("BossDanmaku", "timed: 模板为空，未入队")
            return
        }
        // The report is synthesized through the backend with the configured
        // voice, speed and pitch; remote overrides take precedence.
        val backendSettings = com.belnerel.liveassistant.data.local.BossBackendSettingsStore(context).settingsFlow.first()
        // Returns without retrying. The next attempt comes only at the next due time.
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            android.util.Log.w("BossDanmaku", "timed: 后端未配置，未入队")
            return
        }
        val directorSettings = com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore(context)
            .settingsFlow.first().firstOrNull { it.configId == config.id }
        // Order of precedence: remote override, then the saved per-config value, then for speed
        // and pitch 1.0. Saved values are clamped to 0.5..2.0 like remote ones.
        val voiceId = currentRemoteVoice()
            ?: directorSettings?.voiceId.orEmpty()
        if (voiceId.isBlank()) {
            android.util.Log.w("BossDanmaku", "timed: 音色未配置，未入队")
            return
        }
        val speed = (currentRemoteSpeed()
            ?: directorSettings?.voiceSpeed?.toFloatOrNull()?.coerceIn(0.5f, 2.0f)
            ?: 1.0f)
        val pitch = (currentRemotePitch()
            ?: directorSettings?.voicePitch?.toFloatOrNull()?.coerceIn(0.5f, 2.0f)
            ?: 1.0f)
        android.util.Log.i("BossDanmaku", "timed: 入队报时 template=${templateText.take(20)}")
        LiveAudioPlaybackCoordinator.enqueue(
            LiveAudioPlaybackRequest(
                id = "terminal_${terminalId}_time_${System.currentTimeMillis()}",
                sceneType = LiveAudioSceneType.LIVE_TIME_REPORT,
                configId = config.id,
                text = templateText,
                localAudioPath = "",
                playbackPitch = pitch,
                expiresAt = System.currentTimeMillis() + 45 * 1_000L,
                streamBaseUrl = backendSettings.baseUrl,
                streamToken = backendSettings.token,
                streamVoice = voiceId,
                streamScene = "LIVE_TIME_REPORT",
                streamSpeed = speed,
            )
        )
    }

    /**
     * Returns null for a blank path or one that is not an existing regular file. Callers re-check
     * on each pass, so deleted files drop out.
     */
    private fun playablePath(item: DirectorTtsModuleItem): String? {
        val path = item.primaryAudioPath
        if (path.isBlank()) return null
        return path.takeIf { File(it).isFile }
    }

    /**
     * Subtracted from the cold idle gap in feedColdScene and floored at 0.
     */
    private const val COLD_TAIL_COMPENSATION_MS = 2250L
}
