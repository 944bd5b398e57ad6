/*
 * Captures a coroutine scope, a backend client and its settings, a text value, seven state holders
 * and an Android Context, and on a no-argument click forwards them to
 * onDirectorSpeechUploadActionClick.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import kotlinx.coroutines.CoroutineScope

/** Click handler of the speech upload action; forwards the captured backend objects and states. */
class DirectorConfigCenterScreenLambda90(
    val scope: CoroutineScope,
    val client: BossBackendClient,
    val settings: BossBackendSettings,
    val text: String,
    val fieldState1: MutableState<Any?>,
    val fieldState2: MutableState<Any?>,
    val fieldState3: MutableState<Any?>,
    val fieldState4: MutableState<Any?>,
    val fieldState5: MutableState<Any?>,
    val fieldState6: MutableState<Any?>,
    val fieldState7: MutableState<Any?>,
    val context: Context,
) : Function0<Unit> {
    /**
     * Context is passed last here, after all seven holders, unlike in the secondary handler, so
     * the argument order must match this callee's signature exactly.
     */
    override fun invoke() {
        onDirectorSpeechUploadActionClick(scope, client, settings, text, fieldState1, fieldState2, fieldState3, fieldState4, fieldState5, fieldState6, fieldState7, context)
    }
}
