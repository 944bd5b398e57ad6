/*
 * Performs one card redeem. It checks that the stored backend settings hold a login, calls the
 * backend, and on success records the returned card code on the terminal, reporting every outcome
 * as text in feedback.
 */
package com.belnerel.liveassistant.ui.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.SoftwareDirectorTerminal

import kotlinx.coroutines.flow.first

/** 绑定流程主体，读后端设置、调 API 并刷新权益 */
internal class BindCardRoutine(
    private val backendSettingsStore: BossBackendSettingsStore,
    private val backendClient: BossBackendClient,
    private val cardCodeInput: MutableState<String>,
    private val feedback: MutableState<String>,
    private val bindingCard: MutableState<Boolean>,
    private val terminal: State<SoftwareDirectorTerminal?>,
    private val terminalStore: SoftwareDirectorTerminalStore,
) {
    suspend fun run() {
        val inputCode = cardCodeInput.value.trim()
        val backendSettings = backendSettingsStore.settingsFlow.first()
        // A blank base URL or token means there is no login. The routine returns before setting
        // bindingCard, so the button never shows the busy label in that case.
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            feedback.value = "请先登录后再绑定卡密。"
            return
        }

        bindingCard.value = true
        // The device id sent is the stored androidId, or the terminal's own id when that is blank.
        val result = backendClient.redeemCard(
            backendSettings.baseUrl,
            backendSettings.token,
            inputCode,
            backendSettings.androidId.ifBlank { terminal.value!!.terminalId },
        )
        // The response's cardCode is stored, not the typed input. The input box is cleared only on
        // success, so a rejected code stays editable.
        result.onSuccess { response ->
            terminalStore.bindLicenseCode(response.cardCode)
            cardCodeInput.value = ""
            feedback.value = "卡密已绑定，本机权益已刷新。"
        }.onFailure { error ->
            feedback.value = error.message ?: "卡密绑定失败，请检查卡密后重试。"
        }
        // This runs after both outcomes and puts the button label back to its idle text.
        bindingCard.value = false
    }
}
