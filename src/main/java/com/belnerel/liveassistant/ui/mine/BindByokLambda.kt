/*
 * Wraps the suspend bindByokKey as a no-argument function object, so a non-suspending click can
 * start it. The object holds the screen's coroutine scope, the client and every shared state. It
 * passes them through unchanged on each call.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler of the bind button: runs the bind request in the screen's scope.
class BindByokLambda(private val scope: CoroutineScope, private val client: BossBackendClient, private val isBinding: MutableState<Boolean>, private val message: MutableState<String>, private val backendSettings: State<BossBackendSettings>, private val apiKeyText: MutableState<String>, private val mode: MutableState<String>, private val byokReady: MutableState<Boolean>, private val byokSuspended: MutableState<Boolean>, private val apiKeyBound: MutableState<Boolean>, private val serviceActive: MutableState<Boolean>, private val planStatus: MutableState<String>, private val liveRealtimeChars: MutableState<Long>) : Function0<Unit> {
  override fun invoke() {
    // Each call launches a new coroutine and returns at once. Repeated clicks start overlapping
    // binds unless the caller disables the button while isBinding is true.
    scope.launch {
      bindByokKey(client, isBinding, message, backendSettings, apiKeyText, mode, byokReady, byokSuspended, apiKeyBound, serviceActive, planStatus, liveRealtimeChars)
    }
  }
}
