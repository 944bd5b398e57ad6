/*
 * Starts a director session, first checking the chosen plan, the terminal's mute state, the
 * backend settings, backend health, entitlement and the start outcome from DanmakuPollingManager.
 * Only then does it set the output level and speed, start the playback service, mark the terminal
 * as running, start the runtime and start danmaku polling. Each early exit sends one feedback
 * message through setFeedback. The caller's starting flag blocks a second start while one is in
 * progress, and the finally block always clears it. After a successful start,
 * collectPreflightIssues adds non-blocking reminders to the success message.
 */
package com.belnerel.liveassistant.ui.live

import android.content.Context

import androidx.compose.runtime.State

import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.ScriptAudioPackStateStore
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossBackendEntitlementResponse
import com.belnerel.liveassistant.domain.audio.LiveTtsStreamPlayer
import com.belnerel.liveassistant.domain.live.DanmakuPollingManager
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.SoftwareDirectorTerminal
import com.belnerel.liveassistant.service.DirectorPlaybackService

import kotlinx.coroutines.flow.first

internal suspend fun startDirectorSession(
    context: Context,
    backendSettingsStore: BossBackendSettingsStore,
    backendClient: BossBackendClient,
    terminalStore: SoftwareDirectorTerminalStore,
    terminalState: State<SoftwareDirectorTerminal?>,
    isStartingDirector: () -> Boolean,
    setStartingDirector: (Boolean) -> Unit,
    setFeedback: (String) -> Unit,
    selectedPlan: DirectorConfigRecord?,
    checkBatteryOptimizationOnce: (Context) -> Unit
) {
    // A start that is already in progress makes this call return at once, with no feedback.
    if (isStartingDirector()) return
    setStartingDirector(true)
    try {
        val config = selectedPlan
        if (config == null) {
            setFeedback("请先选择一个已生成的导播方案。")
            return
        }
        // If no terminal is loaded, this throws a NullPointerException, and only the finally block
        // runs.
        val terminal = terminalState.value!!
        if (terminal.muted) {
            setFeedback("当前已静音，请先关闭静音。")
            return
        }
        // ── 第一步：自检（health + 权益）──
        val settings = backendSettingsStore.settingsFlow.first()
        val baseUrl = settings.baseUrl
        val token = settings.token
        if (baseUrl.isBlank() || token.isBlank()) {
            setFeedback("自检失败：请先在“我的”配置后端并登录")
            return
        }
        // getOrNull turns any failed health call into null. The response body is not checked
        // beyond being present.
        val healthResult = backendClient.health(baseUrl).getOrNull()
        if (healthResult == null) {
            setFeedback("自检失败：无法连接后端（$baseUrl）")
            return
        }
        val entitlementResult = backendClient.queryEntitlement(
            baseUrl = baseUrl,
            token = token
        ).getOrNull()
        // A failed query (null) and an inactive service both stop here. Past this check,
        // entitlementResult is smart-cast to non-null, which lets it be passed to
        // collectPreflightIssues.
        if (entitlementResult?.serviceActive != true) {
            setFeedback("自检失败：直播权益不可用，请续费或绑定卡密")
            return
        }
        // The self-checks come first, so a failed check returns before this call is made. The
        // three failure outcomes return, while STARTED and DEGRADED_NO_LEASE both continue.
        val startOutcome = DanmakuPollingManager.acquireAndReportStart(context.applicationContext)
        when (startOutcome) {
            DanmakuPollingManager.DirectorStartOutcome.CONFLICT -> {
                setFeedback("开播失败：该账号已在其它设备导播中，本机无法开播。请先在网页端停止当前导播。")
                return
            }
            DanmakuPollingManager.DirectorStartOutcome.UPGRADE_REQUIRED -> {
                setFeedback("开播失败：当前版本过低，请前往「设置 - 版本与更新」升级后重试。")
                return
            }
            DanmakuPollingManager.DirectorStartOutcome.FAILED -> {
                setFeedback("开播失败：无法获取导播租约（网络异常或后端不可用），请检查后端连接后重试。")
                return
            }
            DanmakuPollingManager.DirectorStartOutcome.STARTED,
            DanmakuPollingManager.DirectorStartOutcome.DEGRADED_NO_LEASE -> Unit
        }
        // Volume and speed are read again from terminalState rather than the captured terminal, so
        // changes made during the suspensions above take effect. Muted is forced false here
        // because a muted terminal already returned earlier.
        LiveAudioPlaybackCoordinator.setOutputLevel(
            terminalState.value!!.volume,
            muted = false
        )
        LiveAudioPlaybackCoordinator.setPlaybackSpeedImmediate(terminalState.value!!.playbackSpeed)
        // From here on, an exception in any step skips the later steps and the feedback, and only
        // the finally block runs.
        LiveTtsStreamPlayer.resetStop()
        DirectorPlaybackService.start(context)
        terminalStore.setRunning(true)
        SoftwareDirectorPlaybackRuntime.start(
            context = context.applicationContext,
            terminalId = terminalState.value!!.terminalId,
            config = config.config
        )
        // A failure to start danmaku polling is swallowed, so the session continues and still
        // reports success.
        runCatching { DanmakuPollingManager.start(context.applicationContext) }

        // ── 第三步：启动后预检 ──
        val preflightIssues = collectPreflightIssues(
            context = context.applicationContext,
            configId = config.configId,
            config = config.config,
            entitlement = entitlementResult
        )
        // For example, two issues produce the config name, then the reminder label, then both
        // texts joined by "；".
        val doneMsg = if (preflightIssues.isEmpty()) {
            "自检通过，导播已开始：${config.config.configName}"
        } else {
            "导播已开始：${config.config.configName}｜提醒：${preflightIssues.joinToString("；")}"
        }
        setFeedback(doneMsg)
        checkBatteryOptimizationOnce(
            context
        )
    } finally {
        // This runs on every early return and on every exception, so the starting flag is never
        // left set.
        setStartingDirector(false)
    }
}

/**
 * Reminders for a session that has started: things that leave part of the live show silent.
 * Empty when nothing needs attention.
 */
private suspend fun collectPreflightIssues(
    context: Context,
    configId: String,
    config: DirectorConfig,
    entitlement: BossBackendEntitlementResponse,
): List<String> {
    val issues = mutableListOf<String>()
    // The first matching configId in the first emission wins. A read failure or a missing entry
    // becomes "", which counts as no voice.
    val voiceId = runCatching {
        DirectorBasicSettingsStore(context).settingsFlow.first().firstOrNull { it.configId == configId }?.voiceId
    }.getOrNull().orEmpty()
    if (voiceId.isBlank()) issues += "未选择音色"
    // A read failure or a missing config entry both give empty audio states.
    val audioStates = runCatching { ScriptAudioPackStateStore(context).statesByConfigFlow.first()[configId] }
        .getOrNull().orEmpty()
    // The cold-scene audio is checked only when the config has cold-scene texts, and a blank
    // voiceId is passed through unchanged.
    if (config.coldSceneTexts.isNotEmpty() && !hasPlayableColdFixedAudio(audioStates, voiceId)) {
        issues += "冷场固定音频未生成，冷场时将没有声音"
    }
    // A negative balance is flagged the same way as zero.
    if (entitlement.liveRealtimeCharsBalance <= 0L) issues += "实时互动字数余额为 0，弹幕不会语音回复"
    return issues
}
