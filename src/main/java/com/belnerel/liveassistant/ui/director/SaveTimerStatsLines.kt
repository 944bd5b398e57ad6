/*
 * Appends several timer broadcast lines to a director config. It saves locally and closes the add
 * sheet first. Then, only when the backend URL and token are both non-blank, it pushes the lines
 * under the "TIME" category. On success it may rewrite the local list with the texts the backend
 * returns, and it triggers a refresh. On failure it replaces the feedback with a message saying
 * the lines were saved only locally.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorConfig

internal suspend fun saveTimerStatsLines(
    oldStats: List<String>,
    lines: List<String>,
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
    // With oldStats [a] and lines [b, c], the saved list becomes [a, b, c].
    val updated = oldStats + lines
    onSaveStatsConfig(config.copy(statsTexts = updated))
    timerAddFeedback.value = "已添加 ${lines.size} 条定时播报话术。"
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
        lines
    )
    if (result.isSuccess) {
        val items = result.getOrThrow()
        // Replace the locally added lines with the texts returned by the backend.
        if (items.isNotEmpty()) {
            // Rebuilds from oldStats rather than from the already-updated list, so the local lines
            // are swapped out rather than duplicated.
            onSaveStatsConfig(config.copy(statsTexts = oldStats + items.map { it.text }))
        }
        refreshDynamicBackend()
    }

    result.exceptionOrNull()?.let {
        timerAddFeedback.value = "已本地保存 ${lines.size} 条；云端同步暂不可用：${it.message ?: "请稍后再试"}"
    }
}
