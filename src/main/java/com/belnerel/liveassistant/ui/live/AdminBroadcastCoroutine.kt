/*
 * Turns an administrator's typed instruction into a live interruption. Invoking
 * AdminBroadcastCoroutine saves the text as a persistent runtime instruction for the selected plan
 * and terminal, activates it, and stops current speech. It then reads the plan's saved voice and
 * the backend settings and clears the input. If the backend or the text is missing, it releases
 * the admin hold; otherwise it asks the backend for an announcement within ten seconds and queues
 * it as an admin broadcast. The shared feedback state reports each outcome, and the playback-start
 * callback updates it again through the given scope.
 */
package com.belnerel.liveassistant.ui.live

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.RuntimeInstructionStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import com.belnerel.liveassistant.domain.audio.LiveTtsStreamPlayer
import com.belnerel.liveassistant.domain.model.RuntimeInstructionMode
import com.belnerel.liveassistant.domain.model.SoftwareDirectorTerminal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

internal class AdminBroadcastCoroutine(
    private val selectedPlan: DirectorConfigRecord?,
    private val runtimeInstructionStore: RuntimeInstructionStore,
    private val backendSettingsStore: BossBackendSettingsStore,
    private val adminInstructionText: MutableState<String>,
    private val terminal: State<SoftwareDirectorTerminal?>,
    private val context: Context,
    private val backendClient: BossBackendClient,
    private val scope: CoroutineScope,
    private val feedback: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Without a selected plan or a terminal nothing is saved, interrupted or cleared.
        val plan = selectedPlan ?: return
        val terminalId = terminal.value?.terminalId ?: return
        // The draft stores the untrimmed input, while the spoken path below uses the trimmed copy.
        val draft = runtimeInstructionStore.saveDraft(
            text = adminInstructionText.value,
            configId = plan.configId,
            deviceId = terminalId,
            mode = RuntimeInstructionMode.PERSISTENT,
        )
        runtimeInstructionStore.activateInstruction(draft.instructionId)
        // Both interrupts happen before any network wait, so current speech stops even when the
        // backend is slow or not configured.
        LiveTtsStreamPlayer.interruptCurrent()
        LiveAudioPlaybackCoordinator.interruptForAdminInstruction()
        // This is captured before the field is cleared below, because reading it afterwards would
        // give empty text.
        val raw = adminInstructionText.value.trim()
        // 在清空输入框之前，读取当前导播配置中保存的 voiceId；
        // 读取失败或为空时使用默认音色。
        var savedVoiceId = runCatching {
            val basicStore = DirectorBasicSettingsStore(context.applicationContext)
            // first() takes only the current stored list. A configId with no entry yields null,
            // which falls back to the default voice.
            val basicSettings = basicStore.settingsFlow.first()
                .firstOrNull { it.configId == plan.configId }
            basicSettings?.voiceId
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "Serena"
        val settings = backendSettingsStore.settingsFlow.first()
        adminInstructionText.value = ""
        // A blank instruction also ends here. The instruction stays active as a rule, but nothing
        // is spoken, so the admin hold is released.
        if (settings.baseUrl.isBlank() || settings.token.isBlank() || raw.isBlank()) {
            LiveAudioPlaybackCoordinator.releaseAdminHold()
            feedback.value = "管理员最高指令已生效（后端未配置，仅作为规则约束弹幕回复）。"
            return
        }
        // A timeout gives null, which orEmpty turns into an empty string. Any thrown failure,
        // including one from getOrThrow, gives an empty string through getOrDefault. In both cases
        // finalText falls back to the raw instruction.
        val announcement = runCatching {
            withTimeoutOrNull(10000L) {
                generateAdminText(backendClient, settings, raw, plan)
            }.orEmpty()
        }.getOrDefault("")
        val finalText = announcement.ifBlank { raw }
        LiveAudioPlaybackCoordinator.interruptWithAdminBroadcast(
            LiveAudioPlaybackRequest(
                id = "admin_${System.currentTimeMillis()}",
                sceneType = LiveAudioSceneType.ADMIN_BROADCAST,
                configId = plan.configId,
                text = finalText,
                onStarted = { scope.launch { onPlaybackStart(feedback) } },
                streamBaseUrl = settings.baseUrl,
                streamToken = settings.token,
                streamVoice = savedVoiceId,
                streamScene = "ADMIN_BROADCAST",
            ),
        )
        // This message is set once the request is handed over, which can be before playback
        // starts.
        feedback.value = "管理员最高指令已插播（AI 生成口播），朗读完后自动恢复后续播报。"
    }
}

/** Asks the backend to turn the admin's instruction into a spoken announcement in the plan's role. */
private suspend fun generateAdminText(
    backendClient: BossBackendClient,
    settings: BossBackendSettings,
    instruction: String,
    plan: DirectorConfigRecord,
): String = backendClient.adminBroadcast(
    baseUrl = settings.baseUrl,
    token = settings.token,
    instruction = instruction,
    roleDescription = plan.config.roleDescription,
).getOrThrow()

/** Runs when the announcement actually starts playing. */
private fun onPlaybackStart(feedback: MutableState<String>) {
    // Replaces the queued message that invoke set earlier.
    feedback.value = "管理员最高指令播报中…"
}
