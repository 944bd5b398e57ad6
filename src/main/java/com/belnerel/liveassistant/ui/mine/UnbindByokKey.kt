/*
 * Asks the backend to unbind the key and reports progress and the result in message. On success it
 * refreshes entitlement, so the plan and key states are reloaded.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient

internal suspend fun unbindByokKey(client: BossBackendClient, isBinding: MutableState<Boolean>, message: MutableState<String>, backendSettings: State<BossBackendSettings>, mode: MutableState<String>, byokReady: MutableState<Boolean>, byokSuspended: MutableState<Boolean>, apiKeyBound: MutableState<Boolean>, serviceActive: MutableState<Boolean>, planStatus: MutableState<String>, liveRealtimeChars: MutableState<Long>) {
  // isBinding is shared with the bind flow, so both button labels show progress during either
  // request.
  isBinding.value = true
  message.value = "正在解绑…"
  client.unbindByokApiKey(backendSettings.value.baseUrl, backendSettings.value.token).onSuccess { response ->
    message.value = response.message
    refreshEntitlement(client, backendSettings, message, mode, byokReady, byokSuspended, apiKeyBound, serviceActive, planStatus, liveRealtimeChars)
  }.onFailure { err ->
    message.value = err.message ?: "解绑失败。"
  }
  // This is cleared after either outcome, once the refresh call has returned.
  isBinding.value = false
}
