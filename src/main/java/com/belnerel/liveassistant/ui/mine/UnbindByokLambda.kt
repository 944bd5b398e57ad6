/*
 * Adapts unbindByokKey into a click callback. It captures the scope, client and shared states when
 * built and forwards them on every call. Unlike the bind handler it takes no key text, because
 * unbinding sends only the backend URL and token.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler of the unbind button: runs the unbind request in the screen's scope.
class UnbindByokLambda(private val scope: CoroutineScope, private val client: BossBackendClient, private val isBinding: MutableState<Boolean>, private val message: MutableState<String>, private val backendSettings: State<BossBackendSettings>, private val mode: MutableState<String>, private val byokReady: MutableState<Boolean>, private val byokSuspended: MutableState<Boolean>, private val apiKeyBound: MutableState<Boolean>, private val serviceActive: MutableState<Boolean>, private val planStatus: MutableState<String>, private val liveRealtimeChars: MutableState<Long>) : Function0<Unit> {
  override fun invoke() {
    // invoke returns at once. The request and state updates happen later, in the coroutine
    // launched in the given scope.
    scope.launch {
      unbindByokKey(client, isBinding, message, backendSettings, mode, byokReady, byokSuspended, apiKeyBound, serviceActive, planStatus, liveRealtimeChars)
    }
  }
}
