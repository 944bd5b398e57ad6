/*
 * Sends the trimmed API key to the backend and shows its progress through the shared states. On
 * success it shows the server's message and refreshes entitlement; on failure it shows the error
 * text. isBinding stays true for the whole call.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient

internal suspend fun bindByokKey(client: BossBackendClient, isBinding: MutableState<Boolean>, message: MutableState<String>, backendSettings: State<BossBackendSettings>, apiKeyText: MutableState<String>, mode: MutableState<String>, byokReady: MutableState<Boolean>, byokSuspended: MutableState<Boolean>, apiKeyBound: MutableState<Boolean>, serviceActive: MutableState<Boolean>, planStatus: MutableState<String>, liveRealtimeChars: MutableState<Long>) {
  isBinding.value = true
  message.value = "正在验证并绑定…"
  // The key is trimmed so pasted whitespace is not sent. The field is cleared only on success, so
  // a failed attempt keeps the typed key for a retry.
  client.bindByokApiKey(backendSettings.value.baseUrl, backendSettings.value.token, apiKeyText.value.trim()).onSuccess { response ->
    apiKeyText.value = ""
    message.value = response.message
    refreshEntitlement(client, backendSettings, message, mode, byokReady, byokSuspended, apiKeyBound, serviceActive, planStatus, liveRealtimeChars)
  }.onFailure { err ->
    message.value = err.message ?: "绑定失败。"
  }
  // This runs after success or failure alike, once any refresh inside onSuccess has returned.
  isBinding.value = false
}
