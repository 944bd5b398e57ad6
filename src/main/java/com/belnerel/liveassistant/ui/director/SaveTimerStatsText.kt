/*
 * Adds one timer broadcast text to a director config, saving locally and closing the add sheet
 * before any network work. If the backend URL and token are both non-blank, it sends the text as a
 * one-item "TIME" batch. Success triggers a refresh of the backend items. Failure swaps the
 * feedback for a message saying the text was saved only locally.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorConfig

internal suspend fun saveTimerStatsText(
    oldStats: List<String>,
    text: String,
    onSaveStatsConfig: (DirectorConfig) -> Unit,
    config: DirectorConfig,
    backendSettings: BossBackendSettings,
    timerAddSaving: MutableState<Boolean>,
    timerAddFeedback: MutableState<String>,
    showTimerAddSheet: MutableState<Boolean>,
    refreshDynamicBackend: () -> Unit
) {
    timerAddSaving.value = true
    timerAddFeedback.value = ""
    val updated = oldStats + text
    onSaveStatsConfig(config.copy(statsTexts = updated))
    timerAddFeedback.value = "已添加 1 条定时播报话术。"
    showTimerAddSheet.value = false
    timerAddSaving.value = false

    val client = BossBackendClient()
    // Cloud sync is skipped when the backend is not configured.
    if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
        return
    }
    val result = client.addFormalScriptItems(
        backendSettings.baseUrl,
        backendSettings.token,
        config.id,
        "TIME",
        listOf(text)
    )
    // Unlike the multi-line variant, texts returned by the backend are not written back here; only
    // the refresh runs.
    if (result.isSuccess) {
        refreshDynamicBackend()
    }

    result.exceptionOrNull()?.let {
        timerAddFeedback.value = "已本地保存 1 条；云端同步暂不可用：${it.message ?: "请稍后再试"}"
    }
}
